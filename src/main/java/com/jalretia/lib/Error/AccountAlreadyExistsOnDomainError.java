/*
 * Signals that an account name is already taken on a domain, recording both the domain and the
 * account as details.
 */
package com.jalretia.lib.Error;

public class AccountAlreadyExistsOnDomainError extends ZxError {
  public AccountAlreadyExistsOnDomainError(String account, String domain) {
    super(ErrorCode.ACCOUNT_ALREADY_EXISTS_ON_DOMAIN);
    setDetail("domain", domain);
    setDetail("account", account);
  }
}
