/*
 * Signals that account rights could not be retrieved, using the UNABLE_TO_RETRIEVE_ACCOUNT_RIGHTS
 * code alone.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveAccountRightsError extends ZxError
{
  public UnableToRetrieveAccountRightsError()
  {
    super(ErrorCode.UNABLE_TO_RETRIEVE_ACCOUNT_RIGHTS);
  }
}
