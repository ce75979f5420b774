/*
 * Builds and sends license warning mails through the notifier to the license contacts. Texts come
 * from the localization/strings.properties resource, read once in the constructor.
 * sendLicenseNotifications joins the localized text of every notification into one body and takes
 * the subject from the worst severity found. warningDoCheckUpdate sends one fixed warning, at most
 * once per instance.
 */
package com.jalretia.license;

import com.jalretia.core.CoreModule;
import com.jalretia.lib.Localizer;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.license.licenses.LicenseNotificationList;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.notifications.Notification;
import com.jalretia.utils.TextUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.openzal.zal.Provisioning;

public class LicenseNotifier
{
  private final Provisioning mProvisioning;
  private final ZENotifier mZeNotifier;

  private final Localizer mLocalizer;

  public LicenseNotifier(Provisioning provisioning,
                         ZENotifier zeNotifier)
  {
    mProvisioning = provisioning;
    mZeNotifier = zeNotifier;

    Properties properties = new Properties();
    try {
      // An IOException while loading leaves the properties empty rather than failing construction.
      properties.load(this.getClass().getClassLoader().getResourceAsStream("localization/strings.properties"));
    } catch (IOException ex) {}

    mLocalizer  = new Localizer(properties);
  }

  public void sendLicenseNotifications(LicenseNotificationList notifications)
  {
    // Maps the worst anomaly level to the subject key; an empty notification list keeps Warning
    // and so gets "subject_warning".
    Map<LicenseAnomalyLevel, String> severityLevelMap = new HashMap<LicenseAnomalyLevel, String>();
    severityLevelMap.put(LicenseAnomalyLevel.Warning, "subject_warning");
    severityLevelMap.put(LicenseAnomalyLevel.Critical, "subject_critical");

    StringBuilder sb = new StringBuilder();

    sb.append(mLocalizer.text("this_is_an_automated_notification")).append("\n");
    sb.append(mLocalizer.text("the_following_warnings_have_been_detected")).append("\n\n");

    ZxPair<String, LicenseAnomalyLevel> res = createTextAndAnomalyLevel(notifications);

    sb.append(res.first());

    String subject = mLocalizer.text(severityLevelMap.get(res.second()));

    ZESimpleNotification simpleNotification = new ZESimpleNotification(
      NotificationGroup.LICENSE,
      subject,
      sb.toString(),
      res.second().toSeverityLevel(),
      null,
      CoreModule.getInstance().getLicenseWarningContacts());

    // Sent asynchronously, unlike warningDoCheckUpdate, which uses the single-argument notify.
    mZeNotifier.notify(simpleNotification, /*sync=*/false);
  }

  public ZxPair<String, LicenseAnomalyLevel> createTextAndAnomalyLevel(LicenseNotificationList notifications)
  {
    // Starts at Warning and only rises: one Critical notification among several Warnings makes the
    // result Critical.
    LicenseAnomalyLevel worseLicenseAnomalyLevel = LicenseAnomalyLevel.Warning;
    StringBuilder sb = new StringBuilder();

    // One template map is built for the whole list and shared by every notification's text.
    Map<String, Object> templateMap = notifications.createTemplateMap();

    for(Notification notification: notifications)
    {
      if(notification.getSeverityLevel().isWorseThan(worseLicenseAnomalyLevel))
      {
        worseLicenseAnomalyLevel = notification.getSeverityLevel();
      }
      
      sb.append(
        TextUtils.formatText(
          mLocalizer.text(notification.getTemplatePropertyKeyForNotification()),
          templateMap, Collections.<String, Object>emptyMap()));
    }

    return new ZxPair<String, LicenseAnomalyLevel>(
      sb.toString(), worseLicenseAnomalyLevel);
  }

  /**
   * Per-instance flag; after the first warningDoCheckUpdate, later calls on the same instance
   * return without sending.
   */
  private boolean mWarningDoCheckUpdate = true;

  public void warningDoCheckUpdate()
  {
    if(!mWarningDoCheckUpdate)
      return;

    StringBuilder body = new StringBuilder();
    body.append(mLocalizer.text("notification_prefix")).append("\n");
    body.append(mLocalizer.text("warning_do_check_update"));

    Map<String, Object> templateMap = new HashMap<String, Object>();
    // Formatted with an empty template map, so the body is only the localized prefix and warning
    // text.
    String bodyText = TextUtils.formatText(body.toString(),
                                           templateMap,
                                           Collections.<String, Object>emptyMap());

    ZESimpleNotification simpleNotification = new ZESimpleNotification(
      NotificationGroup.LICENSE,
      mLocalizer.text("subject_warning"),
      bodyText,
      SeverityLevel.WARNING,
      null,
      CoreModule.getInstance().getLicenseWarningContacts());

    mZeNotifier.notify(simpleNotification);

    mWarningDoCheckUpdate = false;
  }
}
