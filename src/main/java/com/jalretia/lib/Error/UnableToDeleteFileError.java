/*
 * Operation-blocking error for a file that could not be deleted, recorded under the path key.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteFileError extends OperationBlockingError
{
  public UnableToDeleteFileError(String fileName)
  {
    super(ErrorCode.UNABLE_TO_DELETE_FILE);
    setDetail("path", fileName);
  }
}
