/*
 * Describes a failed renewal at Critical severity in the Renew subgroup; its only template value
 * is the current server name.
 */
package com.jalretia.notifications;

import com.jalretia.lib.ZEConfig;
import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

public class CriticalRenew implements Notification
{
  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_renew";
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
    // The server name is read from configuration when the map is filled, not when the notification
    // is built, so it reflects the configuration at that moment.
    templateMap.put("serverName", ZEConfig.getCurrentServer());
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
