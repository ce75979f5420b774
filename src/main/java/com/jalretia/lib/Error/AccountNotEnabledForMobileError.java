/*
 * Mobile-not-enabled error for an account lacking mobile access; it carries no details.
 */
package com.jalretia.lib.Error;

public class AccountNotEnabledForMobileError extends MobileNotEnabledError {
  public AccountNotEnabledForMobileError() {
    super(ErrorCode.ACCOUNT_NOT_ENABLED_FOR_MOBILE);
  }
}
