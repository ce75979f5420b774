/*
 * An error with no details, carrying only the NO_SECONDARY_VOLUME code.
 */
package com.jalretia.lib.Error;

public class NoSecondaryVolumeException extends ZxError
{
  public NoSecondaryVolumeException()
  {
    super(ErrorCode.NO_SECONDARY_VOLUME);
  }
}
