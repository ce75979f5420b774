/*
 * Builds the INFORMATION-level chat-group notification sent before migration begins. It takes no
 * input, so each run sends the same fixed subject and body. The body warns that the chat service
 * waits for the upgrade, says where the old database is saved, and says a downgrade needs a manual
 * restore.
 */
package com.jalretia.newchat.db.migration;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

public class LegacyChatDbMigrationNotifyStart {

  private final String mNotifySubject;
  private final SeverityLevel       mSeverityLevel = SeverityLevel.INFORMATION;
  private final NotificationGroup   mGroup         = NotificationGroup.CHAT;

  public LegacyChatDbMigrationNotifyStart() {
    mNotifySubject = "JalreTia Chat Notification, Database Schema Upgrade started.";
  }

  public ZESimpleNotification buildNotification() {
    final StringBuilder sb = new StringBuilder();
    // The directory named here must stay in step with the backup path built in
    // backupAndRemoveLegacyDb.
    sb.append("JalreTia Chat's database schema is being upgraded to the latest version. Until this ")
        .append("operation is completed, JalreTia Chat will not be started.\n")
        .append("The old database will be compressed and ")
        .append("saved under /opt/zimbra/conf/jalretia/zxchat/. Please remember that in case of a downgrade to an older ")
        .append("version, the old db must be manually restored.\n")
        .append("( more info: http://docs.example/wiki/Chat_Database_Schema_Upgrade )");

    return new ZESimpleNotification(mGroup,
        mNotifySubject,
        sb.toString(), mSeverityLevel, "", new String[0]);
  }
}
