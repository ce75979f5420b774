/*
 * Signals NO_SUCH_VERSION and names the requested version in detail 'version'.
 */
package com.jalretia.lib.Error;

public class NoSuchVersionError extends ZxError
{
  public NoSuchVersionError(String version)
  {
    super(ErrorCode.NO_SUCH_VERSION);
    setDetail("version", version);
  }
}
