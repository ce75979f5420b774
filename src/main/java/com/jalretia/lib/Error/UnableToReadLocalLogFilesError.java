/*
 * Error with the UNABLE_TO_READ_LOCAL_LOG_FILES code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToReadLocalLogFilesError extends ZxError
{
  public UnableToReadLocalLogFilesError()
  {
    super(ErrorCode.UNABLE_TO_READ_LOCAL_LOG_FILES);
  }
}
