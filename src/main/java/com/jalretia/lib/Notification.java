/*
 * Describes a notification: its operation id, text, subject, group, severity and any extra email
 * recipients.
 */
package com.jalretia.lib;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

import java.util.Set;

public interface Notification{
  String notificationOpId();
  String notificationText();
  String notificationSubject();
  NotificationGroup notificationGroup();
  SeverityLevel notificationLevel();
  Set<String> additionalNotificationEmails();
}
