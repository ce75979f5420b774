/*
 * Base for coherency-check failures; without an explicit code it falls back to UNKNOWN_ERROR.
 */
package com.jalretia.lib.Error;

public class CoherencyCheckException extends ZxError {
  public CoherencyCheckException(ErrorCode errorCode) {
    super(errorCode);
  }

  public CoherencyCheckException() {
    super(ErrorCode.UNKNOWN_ERROR);
  }
}
