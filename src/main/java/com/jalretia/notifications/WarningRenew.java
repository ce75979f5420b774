/*
 * Describes a Warning-level notification in the Renew subgroup. It carries a day count fixed at
 * construction and passes it to the template under daysToRenewExpiration.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class WarningRenew implements Notification
{
  private final long mDaysToRenewExpiration;

  public WarningRenew(
      final long daysToRenewExpiration
  )
  {
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_renew";
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Warning;
  }

  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
    // This is the only value added; the renewal-failure warnings also add the server name and
    // error text. The long is autoboxed unchanged, zero or negative included.
    templateMap.put("daysToRenewExpiration",
                    mDaysToRenewExpiration);
  }

  @Override
  public String getSubGroup()
  {
    return Notification.RENEW;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
