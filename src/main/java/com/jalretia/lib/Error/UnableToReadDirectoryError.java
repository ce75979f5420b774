/*
 * Operation-blocking error for an unreadable directory, recording its path. One constructor also
 * passes the owning operation to the superclass.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToReadDirectoryError extends OperationBlockingError
{
  public UnableToReadDirectoryError(ZEOperation op, String path)
  {
    super(op, ErrorCode.UNABLE_TO_READ_DIRECTORY);
    setDetail("path", path);
  }

  public UnableToReadDirectoryError(String path)
  {
    super(ErrorCode.UNABLE_TO_READ_DIRECTORY);
    setDetail("path", path);
  }
}
