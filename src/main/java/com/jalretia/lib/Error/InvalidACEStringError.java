/*
 * Reports an invalid ACE string, echoing it in the aceString detail.
 */
package com.jalretia.lib.Error;

public class InvalidACEStringError extends ZxError {
  public InvalidACEStringError(String aceString) {
    super(ErrorCode.INVALID_ACE_STRING);
    setDetail("aceString", aceString);
  }
}
