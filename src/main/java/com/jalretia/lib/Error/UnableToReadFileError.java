/*
 * Operation-blocking error for a file that could not be read, recorded under the file key.
 */
package com.jalretia.lib.Error;

public class UnableToReadFileError extends OperationBlockingError
{
  public UnableToReadFileError(String file)
  {
    super(ErrorCode.UNABLE_TO_READ_FILE);
    setDetail("file", file);
  }
}
