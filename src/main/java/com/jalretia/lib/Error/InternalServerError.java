/*
 * Mobile authentication failure that carries HTTP status 500 as its code detail.
 */
package com.jalretia.lib.Error;

public class InternalServerError extends MobileAuthenticationError {
  public InternalServerError() {
    super(ErrorCode.INTERNAL_SERVER_ERROR);
    setDetail("code", 500);
  }
}
