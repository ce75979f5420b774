/*
 * Signals that delegation settings could not be retrieved, using a fixed error code alone.
 */
package com.jalretia.lib.Error;

public class UnableToRetrieveDelegationSettingsError extends ZxError
{
  public UnableToRetrieveDelegationSettingsError()
  {
    super(ErrorCode.UNABLE_TO_RETRIEVE_DELEGATION_SETTINGS);
  }
}
