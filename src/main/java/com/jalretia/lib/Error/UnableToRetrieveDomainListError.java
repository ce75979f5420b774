/*
 * Signals that the domain list could not be retrieved, using a fixed error code alone.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveDomainListError extends ZxError
{
  public UnableToRetrieveDomainListError()
  {
    super(ErrorCode.UNABLE_TO_RETRIEVE_DOMAIN_LIST);
  }
}
