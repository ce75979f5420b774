/*
 * Describes a refused renewal at Critical severity in the Renew subgroup, carrying the renewal
 * error given at construction. When the template map is filled it receives the current server name
 * and that error converted to text by Utils.exceptionToString, under exceptionStack, so the
 * message can show the error.
 */
package com.jalretia.notifications;

import com.jalretia.lib.ZEConfig;
import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.license.licenses.License;

import java.util.Map;

import org.openzal.zal.Utils;

public class CriticalRenewRefused implements Notification
{
  /**
   * Stored unchanged at construction and read only when the template map is populated.
   */
  private final License.LicenseRenewError mLastRenewException;

  public CriticalRenewRefused(
      License.LicenseRenewError lastRenewException
  )
  {
    mLastRenewException = lastRenewException;
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_renew_suspended";
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Critical;
  }

  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
    templateMap.put("serverName", ZEConfig.getCurrentServer());
    templateMap.put( "exceptionStack",
                     Utils.exceptionToString(mLastRenewException) );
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
