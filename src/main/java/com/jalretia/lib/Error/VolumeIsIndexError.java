/*
 * Signals a volume that is an index volume, carrying it under "volume".
 */
package com.jalretia.lib.Error;

public class VolumeIsIndexError extends ZxError
{
  public VolumeIsIndexError(String volume)
  {
    super(ErrorCode.VOLUME_IS_INDEX);
    setDetail("volume", volume);
  }
}
