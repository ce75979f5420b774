/*
 * Mobile authentication failure raised when the account is in maintenance mode.
 */
package com.jalretia.lib.Error;

public class AccountInMaintenanceModeError extends MobileAuthenticationError {
  public AccountInMaintenanceModeError() {
    super(ErrorCode.ACCOUNT_IN_MAINTENANCE_MODE);
  }
}
