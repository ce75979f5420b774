/*
 * Signals a packet whose version differs from the current one, carrying both under "current" and
 * "version".
 */
package com.jalretia.lib.Error;

public class VersionDiffersError extends InvalidPacketError
{
  public VersionDiffersError(String current, String whichVersion)
  {
    super(ErrorCode.VERSION_DIFFERS);
    setDetail("current", current);
    setDetail("version", whichVersion);
  }
}
