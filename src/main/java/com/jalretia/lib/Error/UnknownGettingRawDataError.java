/*
 * Signals an unknown failure while getting raw data, using a fixed code alone.
 */
package com.jalretia.lib.Error;

public class UnknownGettingRawDataError extends ZxError
{
  public UnknownGettingRawDataError()
  {
    super(ErrorCode.UNKNOWN_ERROR_GETTING_RAW_DATA);
  }
}
