/*
 * Signals a file that could not be written, as an operation-blocking error carrying the file under
 * "file".
 */
package com.jalretia.lib.Error;

public class UnableToWriteFileError extends OperationBlockingError
{
  public UnableToWriteFileError(String file)
  {
    super(ErrorCode.UNABLE_TO_WRITE_ON_FILE);
    setDetail("file", file);
  }
}
