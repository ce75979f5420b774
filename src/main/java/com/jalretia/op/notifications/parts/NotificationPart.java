/*
 * Shared contract for any piece that appends its text to a notification.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.log.SeverityLevel;

public interface NotificationPart
{
  /**
   * Implementations append to the given builder and do not return a value.
   */
  void appendText(StringBuilder sb, SeverityLevel maxSeverity);
}
