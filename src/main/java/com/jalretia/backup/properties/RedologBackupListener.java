/*
 * Reacts to a boolean property change by enabling or disabling the redo-log backup handler and
 * turning the redo-log service switch on or off to match. The handler's enabled flag is set first,
 * and then the switch from BackupModuleSwitches is driven. A failed start is logged as a warning
 * and is not thrown back to whoever set the property.
 */
package com.jalretia.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.ZEBackupRedologHandler;
import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;
import com.jalretia.lib.switches.ServiceSwitch;
import com.jalretia.lib.switches.SwitchConditionNotification;

@Singleton
public class RedologBackupListener implements PropertySetListener
{
  private final ZEBackupRedologHandler mBackupRedologHandler;
  private final BackupModuleSwitches   mBackupModuleSwitches;

  @Inject
  public RedologBackupListener(ZEBackupRedologHandler backupRedologHandler, BackupModuleSwitches backupModuleSwitches)
  {
    mBackupRedologHandler = backupRedologHandler;
    mBackupModuleSwitches = backupModuleSwitches;
  }

  @Override
  public String onPreSet(Property property, String newValue)
    throws InvalidValueForPropertyError
  {
    // There is no validation here, so any new value is accepted unchanged.
    return newValue;
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    mBackupRedologHandler.setEnabled(property.getBoolean());
    ServiceSwitch redologServiceSwitch = mBackupModuleSwitches.getRedologServiceSwitch();
    if (property.getBoolean())
    {
      // Passed to turnOn so that any message set during the attempt is available to the warning
      // below.
      SwitchConditionNotification notification = new SwitchConditionNotification();
      try
      {
        redologServiceSwitch.turnOn(notification);
      }
      catch (Service.ServiceStartException e)
      {
        ZELog.backup.warn(notification.getNotificationMessage());
      }
    }
    else
    {
      redologServiceSwitch.turnOff();
    }
  }
}
