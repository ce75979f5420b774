/*
 * Describes a refused renewal at Warning severity in the Renew subgroup. Its Critical counterpart
 * uses the failed_renew_suspended key and takes no day count. The error and day count are stored
 * at construction and, together with the current server name, copied into the template map when it
 * is populated.
 */
package com.jalretia.notifications;

import com.jalretia.lib.ZEConfig;
import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.license.licenses.License;

import java.util.Map;

import org.openzal.zal.Utils;

public class WarningRenewRefused implements Notification
{
  private final License.LicenseRenewError mLastRenewException;
  /**
   * Number of days given by the caller, passed unchanged into the template as
   * daysToRenewExpiration.
   */
  private final long mDaysToRenewExpiration;

  public WarningRenewRefused(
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
    return "warning_renew_suspended";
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
    templateMap.put("serverName", ZEConfig.getCurrentServer());
    templateMap.put( "exceptionStack",
                     Utils.exceptionToString(mLastRenewException) );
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
