/*
 * Mobile authentication failure signalling that the account password must be changed first.
 */
package com.jalretia.lib.Error;

public class AccountPasswordMustChangeError extends MobileAuthenticationError {
  public AccountPasswordMustChangeError() {
    super(ErrorCode.ACCOUNT_PASSWORD_MUST_CHANGE);
  }
}
