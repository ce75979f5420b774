/*
 * Builds the WARNING-level notification for a migration that finished with warnings. The body
 * gives the completion time, one line per warning in list order, a fixed note, then the
 * statistics, and ends with a reference line. Only each warning's text is printed, not its time.
 */
package com.jalretia.newchat.db.migration;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LegacyChatDbMigrationNotifyWarnings {

  private final SeverityLevel       mSeverityLevel = SeverityLevel.WARNING;
  private final NotificationGroup   mGroup         = NotificationGroup.CHAT;

  public LegacyChatDbMigrationNotifyWarnings() {

  }

  public ZESimpleNotification buildNotification(final long time, final Map<String,String> statistics, final
  List<LegacyChatDbMigration.WarningMessage> errors) {
    final String subject =
        "JalreTia Chat Notification, Database Schema Upgrade completed with errors.";
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    Date date = new Date(time);
    final StringBuilder sb = new StringBuilder();

    sb.append("Migration from previous version of ZxChat database completed on ")
        .append(dateFormat.format(date))
        .append("\n")
        .append("The following erros were detected.\n")
    ;

    // Each warning becomes a " - text" line. An empty list would leave the header with no entries,
    // but migrate calls this only when the list is non-empty.
    for (LegacyChatDbMigration.WarningMessage error : errors) {
      sb.append(" - ");
      sb.append(error.getMessage());
      sb.append("\n");
    }

    sb.append("This errors are related to old, undeliverable messages and can be safely ignored.\n\n")
    ;

    // Statistics come after the warnings here, whereas the completion notification places its
    // reference line before them.
    final Set<String> keys = statistics.keySet();
    for (String key : keys) {
      sb.append(key).append(": ");
      sb.append(statistics.get(key));
      sb.append("\n");
    }

    sb.append("\n( more info: http://docs.example/wiki/Chat_Database_Schema_Upgrade )");

    return new ZESimpleNotification(mGroup,
        subject,
        sb.toString(), mSeverityLevel, "", new String[0]);
  }
}
