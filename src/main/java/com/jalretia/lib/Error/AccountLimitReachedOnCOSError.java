/*
 * Reports that a class of service on a domain has hit its account limit, with the limit stored as
 * the count detail.
 */
package com.jalretia.lib.Error;

public class AccountLimitReachedOnCOSError extends ZxError {
  public AccountLimitReachedOnCOSError(String cos, String domain, long limit) {
    super(ErrorCode.ACCOUNT_LIMIT_REACHED_ON_COS);
    setDetail("cos", cos);
    setDetail("domain", domain);
    setDetail("count", limit);
  }
}
