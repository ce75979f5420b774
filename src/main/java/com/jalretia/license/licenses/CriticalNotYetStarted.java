/*
 * Describes a critical notification for a license whose start date has not yet arrived. It fills a
 * template with that date both as formatted text and as epoch milliseconds, reports Critical
 * severity, and uses one template key for notifications and uploads.
 */
package com.jalretia.license.licenses;

import com.jalretia.license.LicenseAnomalyLevel;
import com.jalretia.notifications.Notification;
import com.jalretia.utils.DateUtils;

import java.util.Calendar;
import java.util.Map;

public class CriticalNotYetStarted implements Notification {
  private final Calendar mDaysToStart;

  public CriticalNotYetStarted(Calendar daysToStart) {
    mDaysToStart = daysToStart;
  }

  @Override
  public String getTemplatePropertyKeyForNotification() {
    return "failed_not_yet_started";
  }

  @Override
  public String getTemplatePropertyKeyForUpload() {
    // Uploads reuse the notification key, so both render the same template.
    return getTemplatePropertyKeyForNotification();
  }

  @Override
  public LicenseAnomalyLevel getSeverityLevel() {
    return LicenseAnomalyLevel.Critical;
  }

  @Override
  public void populateTemplateMap(final Map<String, Object> templateMap) {
    // The readable form follows whatever pattern DateUtils.createDateFormat sets, applied to the
    // calendar's instant.
    templateMap.put("readableStartDate", DateUtils.createDateFormat().format(mDaysToStart.getTime()));
    // Raw epoch milliseconds of the same instant, next to the formatted text.
    templateMap.put("startDate", mDaysToStart.getTimeInMillis());
  }

  @Override
  public String getSubGroup() {
    return "Not Yet Started";
  }

  @Override
  public String toString() {
    // Prints only the class name, not the start date.
    return getClass().getSimpleName();
  }
}
