/*
 * Builds the INFORMATION-level completion notification for a migration with no warnings. The body
 * states the completion time, then a reference line, then one "key: value" line per statistic.
 * With the LinkedHashMap passed by the migration, entries appear in insertion order.
 */
package com.jalretia.newchat.db.migration;

import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class LegacyChatDbMigrationNotifyStop {
  private final String              mNotifySubject;
  private final SeverityLevel       mSeverityLevel = SeverityLevel.INFORMATION;
  private final NotificationGroup   mGroup         = NotificationGroup.CHAT;

  public LegacyChatDbMigrationNotifyStop() {
    mNotifySubject = "JalreTia Chat Notification, Database Schema Upgrade completed.";
  }

  public ZESimpleNotification buildNotification(final long time, final Map<String,String> statistics) {
    Date date = new Date(time);
    // A new formatter is made per call and uses the JVM default time zone for the completion time.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    final StringBuilder sb = new StringBuilder();

    sb.append("Migration from previous version of ZxChat database completed on ")
        .append(dateFormat.format(date))
        .append("\n")
        .append("\n( more info: http://docs.example/wiki/Chat_Database_Schema_Upgrade )\n")
    ;

    // Iteration follows the map's own order. For example, an entry Accounts→3 prints the line
    // "Accounts: 3".
    final Set<String> keys = statistics.keySet();
    for (String key : keys) {
      sb.append(key).append(": ");
      sb.append(statistics.get(key));
      sb.append("\n");
    }

    return new ZESimpleNotification(mGroup,
        mNotifySubject,
        sb.toString(), mSeverityLevel, "", new String[0]);
  }
}
