/*
 * Error for a server that could not be found, carrying the server given.
 */
package com.jalretia.lib.Error;

public class UnableToFindServerError extends ZxError
{
  public UnableToFindServerError(String server)
  {
    super(ErrorCode.UNABLE_TO_FIND_SERVER);
    setDetail("server", server);
  }
}
