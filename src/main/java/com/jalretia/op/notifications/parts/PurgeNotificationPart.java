/*
 * Writes purge statistics in two blocks, each starting with a blank line. The first block counts
 * what was visited: items, items per second, total accounts and visited accounts. The second
 * counts what was purged: digests, items, accounts, server configurations and server
 * customizations. Each value is read from the feedback container by key.
 */
package com.jalretia.op.notifications.parts;

import com.jalretia.lib.Container;
import com.jalretia.lib.log.SeverityLevel;

public class PurgeNotificationPart implements BodyNotificationPart
{

  private final Container mFeedback;

  public PurgeNotificationPart(Container feedback)
  {
    mFeedback = feedback;
  }

  @Override
  public void appendText(StringBuilder sb, SeverityLevel oldestSeverity)
  {
    // optInt with default 0 means a missing key prints as 0 rather than failing.
    sb.append("\n").append("Total items visited: ")
      .append(mFeedback.optInt("numCheckedItems", 0)).append("\n")
      .append("Total items per seconds: ")
      .append(mFeedback.optInt("itemsPerSecond", 0)).append("\n")
      .append("Total accounts: ").append(mFeedback.optInt("numTotalAccounts", 0))
      .append("\n")
      .append("Total accounts visited: ")
      .append(mFeedback.optInt("numCheckedAccounts", 0)).append("\n");

    // The purge counters follow the same zero default, so a run that purged nothing shows 0 on
    // every line.
    sb.append("\n").append("Purged digests: ")
      .append(mFeedback.optInt("numPurgedDigests", 0)).append("\n")
      .append("Purged items: ").append(mFeedback.optInt("numPurgedItems", 0)).append("\n")
      .append("Purged accounts: ").append(mFeedback.optInt("numPurgedAccounts", 0))
      .append("\n")
      .append("Purged Server Configurations: ")
      .append(mFeedback.optInt("numPurgedServerConf", 0)).append("\n")
      .append("Purged Server Customizations: ")
      .append(mFeedback.optInt("numPurgedServerCustom", 0)).append("\n");
  }
}
