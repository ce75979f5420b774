/*
 * Signals device information that could not be saved to the database, using a fixed code alone.
 */
package com.jalretia.lib.Error;

public class UnableToSaveDeviceInfoOnDBError extends ZxError
{
  public UnableToSaveDeviceInfoOnDBError()
  {
    super(ErrorCode.UNABLE_TO_SAVE_DEVICE_INFO_ON_DB);
  }
}
