/*
 * Signals a mobile authentication failure where no account matched an id, with free text under
 * "details".
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveAccountFromIdError extends MobileAuthenticationError
{
  public UnableToRetrieveAccountFromIdError(String details)
  {
    super(ErrorCode.UNABLE_TO_RETRIEVE_ACCOUNT_FROM_ID);
    setDetail("details", details);
  }
}
