/*
 * Signals a folder that could not be written to, as an operation-critical error carrying the
 * folder under "folder".
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToWriteOnFolderError extends OperationCriticalError
{
  public UnableToWriteOnFolderError(String folder)
  {
    super(ErrorCode.UNABLE_TO_WRITE_ON_FOLDER);
    setDetail("folder", folder);
  }

  /**
   * The same error tied to the running operation, for callers that have one.
   */
  public UnableToWriteOnFolderError(ZEOperation operation, String folder)
  {
    super(operation, ErrorCode.UNABLE_TO_WRITE_ON_FOLDER);
    setDetail("folder", folder);
  }
}
