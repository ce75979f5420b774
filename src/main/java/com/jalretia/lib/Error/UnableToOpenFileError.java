/*
 * Error for a file that could not be opened, recorded under the file key.
 */
package com.jalretia.lib.Error;

public class UnableToOpenFileError extends ZxError
{
  public UnableToOpenFileError(String file)
  {
    super(ErrorCode.UNABLE_TO_OPEN_FILE);
    setDetail("file", file);
  }
}
