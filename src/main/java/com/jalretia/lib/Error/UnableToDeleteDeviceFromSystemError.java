/*
 * Exception raised with the UNABLE_TO_DELETE_DEVICE_FROM_SYSTEM code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToDeleteDeviceFromSystemError extends ZxError
{

  public UnableToDeleteDeviceFromSystemError()
  {
    super(ErrorCode.UNABLE_TO_DELETE_DEVICE_FROM_SYSTEM);
  }
}
