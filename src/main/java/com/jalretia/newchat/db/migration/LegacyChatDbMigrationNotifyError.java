/*
 * Builds the ERROR-level chat-group notification sent when migration aborts, with a fixed subject
 * and the caller's exception text as the whole body.
 */
package com.jalretia.newchat.db.migration;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

public class LegacyChatDbMigrationNotifyError {

  private final SeverityLevel       mSeverityLevel = SeverityLevel.ERROR;
  private final NotificationGroup   mGroup         = NotificationGroup.CHAT;
  /**
   * This duplicates the literal that LegacyChatDbMigration logs on failure. They are separate
   * strings, so editing one leaves the other unchanged.
   */
  private final String              mNotifyErrorSubject =
      "Could not terminate the migration from the older version of the ZxChat database.";

  public ZESimpleNotification buildNotification(final String exception) {
    return new ZESimpleNotification(mGroup,
        mNotifyErrorSubject,
        exception, mSeverityLevel, "", new String[0]);
  }
}
