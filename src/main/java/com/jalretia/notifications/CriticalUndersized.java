/*
 * Describes a Critical anomaly in the Undersized subgroup, built from a licensed-users value and
 * an account count supplied by the caller. Both are kept as given and copied into the template map
 * on each population: the account count as a number and the licensed users as their toString text.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.license.quantity.LicensedUsers;

import java.util.Map;

public class CriticalUndersized implements Notification
{
  private final LicensedUsers mLicensedUsers;
  private final long          mGlobalAccountNumber;


  public CriticalUndersized(
      final LicensedUsers licensedUsers,
      final long globalAccountNumber
  )
  {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public String getTemplatePropertyKeyForUpload()
  {
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "failed_users";
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel()
  {
    return LicenseAnomalyLevel.Critical;
  }

  @Override
  public void populateTemplateMap( Map<String,Object> templateMap )
  {
    // Put in as a boxed Long rather than a string, so the template receives the numeric value.
    templateMap.put("globalAccountNumber",
                    mGlobalAccountNumber );
    templateMap.put("licensedUsers",
                    mLicensedUsers.toString() );
  }

  @Override
  public String getSubGroup()
  {
    return UNDERSIZED;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
