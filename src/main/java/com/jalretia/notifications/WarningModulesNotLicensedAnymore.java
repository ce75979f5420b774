/*
 * Describes a Critical-severity notification in the subgroup named by
 * MODULES_NOT_LICENSED_ANYMORE. It holds a list of module names passed in at construction.
 */
package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.List;
import java.util.Map;

public class WarningModulesNotLicensedAnymore implements Notification
{
  /**
   * The list reference is kept as passed, not copied, so later changes by the caller show up in
   * the template.
   */
  private final List<String> mModulesNotLicensedAnymore;

  public WarningModulesNotLicensedAnymore(
      final List<String> modulesNotLicensedAnymore
  )
  {
    mModulesNotLicensedAnymore = modulesNotLicensedAnymore;
  }


  @Override
  public String getTemplatePropertyKeyForNotification()
  {
    return "warning_modules_not_licensed_anymore";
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
    // Rendered with List.toString, so modules a and b become "[a, b]" and an empty list gives
    // "[]".
    templateMap.put("missingModules",
                    mModulesNotLicensedAnymore.toString() );
  }

  @Override
  public String getSubGroup()
  {
    return MODULES_NOT_LICENSED_ANYMORE;
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
