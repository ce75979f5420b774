/*
 * Signals an empty string with the EMPTY_STRING code and no details.
 */
package com.jalretia.lib.Error;

public class EmptyStringError extends ZxError {
  public EmptyStringError() {
    super(ErrorCode.EMPTY_STRING);
  }
}
