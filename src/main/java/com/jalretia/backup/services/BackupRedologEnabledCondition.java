/*
 * Switch condition that lets the redo-log service turn on only while the real-time scanner
 * property is enabled. Turning off is never blocked.
 */
package com.jalretia.backup.services;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.switches.SwitchCondition;
import com.jalretia.lib.switches.SwitchConditionNotification;

@Singleton
public class BackupRedologEnabledCondition implements SwitchCondition
{
  private final BackupProperties mBackupProperties;

  @Inject
  public BackupRedologEnabledCondition(BackupProperties backupProperties )
  {
    mBackupProperties = backupProperties;
  }

  @Override
  public boolean onToOff()
  {
    return true;
  }

  @Override
  public boolean offToOn(SwitchConditionNotification conditionNotification)
  {
    // When refusing, this leaves a reason in the notification for the caller to report. The
    // property is read again for the return value.
    if( !mBackupProperties.isRealTimeScannerEnabled() )
    {
      conditionNotification.setNotificationMessage("Real Time scanner is not enabled.");
    }
    return mBackupProperties.isRealTimeScannerEnabled();
  }
}
