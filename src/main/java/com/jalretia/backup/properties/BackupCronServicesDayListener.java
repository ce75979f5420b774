/*
 * Guards and reacts to the weekday property that schedules the weekly purge. onPreSet accepts only
 * integers 1 through 7 and returns the value unchanged, and anything else throws
 * InvalidWeekdayError. onPostSet refreshes both the purge and SmartScan cron services. The class
 * is a singleton, injected into BackupPropertyPopulator and attached to the ZxBackup_PurgeWeekDay
 * property.
 */
package com.jalretia.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.services.PurgeOperationCronService;
import com.jalretia.backup.services.SmartScanCronService;
import com.jalretia.lib.Error.InvalidValueForPropertyError;
import com.jalretia.lib.Error.InvalidWeekdayError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

@Singleton
public class BackupCronServicesDayListener implements PropertySetListener
{
  private final PurgeOperationCronService mPurgeOperationCronService;
  private final SmartScanCronService mSmartScanCronService;

  @Inject
  public BackupCronServicesDayListener(
    PurgeOperationCronService purgeOperationCronService,
    SmartScanCronService smartScanCronService
  )
  {
    mPurgeOperationCronService = purgeOperationCronService;
    mSmartScanCronService = smartScanCronService;
  }

  @Override
  public String onPreSet(Property property, String newValue)
    throws InvalidValueForPropertyError
  {
    // Non-numeric input such as "mon" makes Integer.parseInt throw NumberFormatException rather
    // than InvalidWeekdayError. Both bounds are inclusive, so "7" passes and "0" or "8" fail.
    if (1 <= Integer.parseInt(newValue) && 7 >= Integer.parseInt(newValue))
    {
      return newValue;
    }
    else
    {
      throw new InvalidWeekdayError();
    }
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    mPurgeOperationCronService.refresh();
    mSmartScanCronService.refresh();
  }
}
