/*
 * Describes a Warning-level notification in the Undersized subgroup, the same subgroup as the
 * Critical undersized notification. The two share a subgroup but differ in severity and template
 * key. It copies a licensed-users value and an account count into the template map.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.license.quantity.LicensedUsers;

import java.util.Map;

public class WarningUndersized implements Notification
{
  private final LicensedUsers mLicensedUsers;
  private final long mGlobalAccountNumber;

  public WarningUndersized(
      final LicensedUsers licensedUsers,
      final long globalAccountNumber
  )
  {
    mLicensedUsers = licensedUsers;
    mGlobalAccountNumber = globalAccountNumber;
  }

  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_users";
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
    templateMap.put("globalAccountNumber",
                    mGlobalAccountNumber );
    // Converted with toString, so the template gets the text LicensedUsers produces rather than
    // the object itself.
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
