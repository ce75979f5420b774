/*
 * Raised when an hour value falls outside its allowed range; it carries no details.
 */
package com.jalretia.lib.Error;

public class HourOutOfRangeError extends ZxError {
  public HourOutOfRangeError() {
    super(ErrorCode.HOUR_OUT_OF_RANGE);
  }
}
