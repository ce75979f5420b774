/*
 * Reports that a domain has reached its account limit, recording the domain and the limit as
 * count.
 */
package com.jalretia.lib.Error;

public class AccountLimitReachedOnDomainError extends ZxError {
  public AccountLimitReachedOnDomainError(String domain, int limit) {
    super(ErrorCode.ACCOUNT_LIMIT_REACHED_ON_DOMAIN);
    setDetail("domain", domain);
    setDetail("count", limit);
  }
}
