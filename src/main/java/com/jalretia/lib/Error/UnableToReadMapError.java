/*
 * Operation-blocking error for a map file that could not be read, recorded under the file key.
 */
package com.jalretia.lib.Error;

public class UnableToReadMapError extends OperationBlockingError
{
  public UnableToReadMapError(String file)
  {
    super(ErrorCode.UNABLE_TO_READ_MAP_FILE);
    setDetail("file", file);
  }

}
