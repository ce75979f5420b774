/*
 * Signals NO_SUCH_DOMAIN with the domain's name as a detail, or "[null]" when the domain passed in
 * is null.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.Domain;

public class NoSuchDomainError extends ZxError
{
  public NoSuchDomainError(Domain domain)
  {
    super(ErrorCode.NO_SUCH_DOMAIN);
    setDetail("domain", domain == null ? "[null]" : domain.getName());
  }
}
