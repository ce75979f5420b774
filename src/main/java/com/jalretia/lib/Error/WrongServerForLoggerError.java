/*
 * Signals a logger started on the wrong server, carrying the started server under "server".
 */
package com.jalretia.lib.Error;

public class WrongServerForLoggerError extends ZxError
{
  public WrongServerForLoggerError(String startedServer)
  {
    super(ErrorCode.WRONG_SERVER_FOR_LOGGER);
    setDetail("server", startedServer);
  }
}
