package com.jalretia.notifications;

import com.jalretia.license.LicenseAnomalyLevel;

import java.util.Map;

/**
 * One license anomaly notice. It selects the template keys, severity and subgroup, and fills the
 * template variables.
 */
public interface Notification
{
  /**
   * Subgroup names returned by getSubGroup. A Critical notice and a Warning notice of the same
   * kind return the same name.
   */
  String NOT_YET_STARTED           = "Not Yet Started";
  String EXPIRED                   = "Expired";

  String UNDERSIZED                = "Undersized";
  String REPLACE_PERPETUAL         = "Replace Perpetual";
  String RENEW                     = "Renew";
  String RENEW_CONTRACT            = "Renew Contract";
  String BLACKLISTED               = "Blacklisted";
  String OLDER                     = "Older";
  String MODULES_NOT_LICENSED_ANYMORE
                                   = "Less Modules";

  /**
   * The property to read for the notification
   */
  String getTemplatePropertyKeyForNotification();

  /**
   * Property to read for notification upload
   */
  String getTemplatePropertyKeyForUpload();

  LicenseAnomalyLevel getSeverityLevel();

  /**
   * Adds this notice's variables to the given map, so the map must be mutable. Notices with no
   * variables leave it unchanged.
   */
  void populateTemplateMap(
      Map<String,Object> templateMap
  );

  /**
   * Its content must be one of the constants defined in Notification interface.
   * It is used to group Notification type of different levels
   */
  public String getSubGroup();
}
