/*
 * Generic authentication failure carrying only the AUTHENTICATION_ERROR code, with no details
 * attached.
 */
package com.jalretia.lib.Error;

public class AuthenticationError extends ZxError {
  public AuthenticationError() {
    super(ErrorCode.AUTHENTICATION_ERROR);
  }
}
