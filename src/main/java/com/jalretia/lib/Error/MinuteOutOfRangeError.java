/*
 * An error with no details, carrying only the MINUTE_OUT_OF_RANGE code; the offending value is not
 * recorded.
 */
package com.jalretia.lib.Error;

public class MinuteOutOfRangeError extends ZxError
{

  public MinuteOutOfRangeError()
  {
    super(ErrorCode.MINUTE_OUT_OF_RANGE);
  }

}
