/*
 * Dumps every key of a feedback container as "key: value" lines under a "Stats:" header. Entries
 * appear in the container's key iteration order.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.Container;
import com.jalretia.lib.log.SeverityLevel;

/**
 * Appends every stat of the feedback container, one per line.
 */
public class StatsNotificationPart implements BodyNotificationPart
{

  private final Container mFeedback;

  public StatsNotificationPart(Container feedback)
  {
    mFeedback = feedback;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel maxSeverity)
  {
    sb.append("Stats:\n");
    // An empty container leaves only the header line.
    if (!mFeedback.keySet().isEmpty())
    {
      for (String key : mFeedback.keySet())
      {
        // optString with an empty default turns a missing value into an empty right-hand side.
        sb.append(key).append(": ").append(mFeedback.optString(key, "")).append("\n");
      }
    }
  }
}
