/*
 * Failure to enable or disable COS backup, carrying caller-supplied details text.
 */
package com.jalretia.lib.Error;

public class UnableToEnableDisableCOSBackupError extends ZxError
{
  public UnableToEnableDisableCOSBackupError(String details)
  {
    super(ErrorCode.UNABLE_TO_ENABLE_DISABLE_COS_BACKUP);
    setDetail("details", details);
  }
}
