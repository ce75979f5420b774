/*
 * Missing-domain error that keeps the raw domain, possibly null, for getDomain. Only the detail
 * substitutes [null] for a null domain.
 */
package com.jalretia.lib.Error;

public class UnableToFindDomainError extends ZxError
{
  public String getDomain()
  {
    return mDomain;
  }

  private final String mDomain;

  public UnableToFindDomainError(String domain)
  {
    super(ErrorCode.UNABLE_TO_FIND_DOMAIN);
    mDomain = domain;
    setDetail("domain", (domain == null) ? "[null]" : domain);
  }
}
