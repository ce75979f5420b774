/*
 * Mobile authentication failure carrying the ACCOUNT_LOCKED code with no extra details.
 */
package com.jalretia.lib.Error;

public class AccountLockedError extends MobileAuthenticationError {
  public AccountLockedError() {
    super(ErrorCode.ACCOUNT_LOCKED);
  }
}
