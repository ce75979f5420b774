/*
 * Describes a Warning-level renewal problem in the Renew subgroup, built from the last renewal
 * error and a day count. Both are stored at construction. Populating the template adds the current
 * server name, the error text from Utils.exceptionToString and the day count under the keys the
 * other renewal notifications use.
 */
package com.jalretia.notifications;

import com.jalretia.lib.ZEConfig;
import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.license.licenses.License;

import java.util.Map;

import org.openzal.zal.Utils;

public class WarningRenewCommunicationFailed implements Notification
{
  private final License.LicenseRenewError mLastRenewException;
  private final long mDaysToRenewExpiration;

  public WarningRenewCommunicationFailed(
      final License.LicenseRenewError lastRenewException,
      final long daysToRenewExpiration
  )
  {
    mLastRenewException = lastRenewException;
    mDaysToRenewExpiration = daysToRenewExpiration;
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_renew_communication_failed";
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Warning;
  }

  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
    // The server name is read from configuration when the map is filled, not when the notification
    // is built.
    templateMap.put("serverName", ZEConfig.getCurrentServer());
    templateMap.put( "exceptionStack",
                     Utils.exceptionToString(mLastRenewException) );
    // The day count is autoboxed unchanged, zero or negative included.
    templateMap.put("daysToRenewExpiration",
                    mDaysToRenewExpiration);
  }

  @Override
  public String getSubGroup()
  {
    return RENEW;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
