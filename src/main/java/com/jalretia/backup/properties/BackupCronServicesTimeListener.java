/*
 * Guards and reacts to the scan start-hour property. onPreSet accepts integers 0 through 23 and
 * returns them unchanged, and anything else throws InvalidHourError. onPostSet refreshes the purge
 * and SmartScan cron services, the same pair the weekday listener refreshes.
 */
package com.jalretia.backup.properties;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.backup.services.PurgeOperationCronService;
import com.jalretia.backup.services.SmartScanCronService;
import com.jalretia.lib.Error.InvalidHourError;
import com.jalretia.lib.Property;
import com.jalretia.lib.PropertySetListener;

@Singleton
public class BackupCronServicesTimeListener implements PropertySetListener
{
  private final PurgeOperationCronService mPurgeOperationCronService;
  private final SmartScanCronService      mSmartScanCronService;

  @Inject
  public BackupCronServicesTimeListener(
    PurgeOperationCronService purgeOperationCronService,
    SmartScanCronService smartScanCronService
  )
  {
    mPurgeOperationCronService = purgeOperationCronService;
    mSmartScanCronService = smartScanCronService;
  }

  @Override
  public String onPreSet(Property property, String newValue)
    throws InvalidHourError
  {
    // Bounds are inclusive, so "0" and "23" pass and "24" throws InvalidHourError. Non-numeric
    // text throws NumberFormatException from parseInt.
    if (0 <= Integer.parseInt(newValue) && 23 >= Integer.parseInt(newValue))
    {
      return newValue;
    }
    else
    {
      throw new InvalidHourError();
    }
  }

  @Override
  public void onPostSet(Property property, String oldValue)
  {
    mPurgeOperationCronService.refresh();
    mSmartScanCronService.refresh();
  }
}
