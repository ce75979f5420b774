/*
 * Wrong-server error naming, in the server detail, the server that holds the account.
 */
package com.jalretia.lib.Error;

public class AccountOnAnotherServerError extends WrongServerError {
  public AccountOnAnotherServerError(String serverName) {
    super(ErrorCode.ACCOUNT_ON_ANOTHER_SERVER);
    setDetail("server", serverName);
  }
}
