/*
 * Exception with the UNABLE_TO_ENABLE_DISABLE_ADMIN_LOG code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToEnableDisableAdminLogError extends ZxError
{
  public UnableToEnableDisableAdminLogError()
  {
    super(ErrorCode.UNABLE_TO_ENABLE_DISABLE_ADMIN_LOG);
  }
}
