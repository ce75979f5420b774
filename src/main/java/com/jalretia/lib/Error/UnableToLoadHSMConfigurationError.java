/*
 * Error with the UNABLE_TO_LOAD_HSM_CONFIGURATION code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToLoadHSMConfigurationError extends ZxError
{

  public UnableToLoadHSMConfigurationError()
  {
    super(ErrorCode.UNABLE_TO_LOAD_HSM_CONFIGURATION);
  }

}
