/*
 * Mobile authentication failure naming the account as user and its rejected status as status.
 */
package com.jalretia.lib.Error;

public class InvalidAccountStatusError extends MobileAuthenticationError {
  public InvalidAccountStatusError(String account, String status) {
    super(ErrorCode.INVALID_ACCOUNT_STATUS);
    setDetail("user", account);
    setDetail("status", status);
  }
}
