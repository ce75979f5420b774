/*
 * Signals out-of-office settings that could not be set, using a fixed error code alone.
 */
package com.jalretia.lib.Error;

public class UnableToSetOutOfOfficeSettingsError extends ZxError
{
  public UnableToSetOutOfOfficeSettingsError()
  {
    super(ErrorCode.UNABLE_TO_SET_OUT_OF_OFFICE_SETTINGS);
  }
}
