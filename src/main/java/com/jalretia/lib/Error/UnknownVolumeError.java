/*
 * Signals a volume that was not recognized, carrying it under "volume".
 */
package com.jalretia.lib.Error;

public class UnknownVolumeError extends ZxError
{
  public UnknownVolumeError(String volume)
  {
    super(ErrorCode.UNKNOWN_VOLUME);
    setDetail("volume", volume);
  }
}
