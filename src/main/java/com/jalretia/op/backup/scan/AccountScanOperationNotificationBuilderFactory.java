/*
 * Builds the notifications for an account scan. It extends the generic completion notification
 * with a block of scan counters and a summary of every collected exception. The statistics and
 * receiver are the operation's own instances, so the report reads the values left at the end of
 * the run.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class AccountScanOperationNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  private final AccountScanOperationExceptionReceiver mExceptionReceiver;
  private final ScanStatistics                          mScanStatistics;

  public AccountScanOperationNotificationBuilderFactory(
    AccountScanOperation operation,
    String progressTemplate,
    AccountScanOperationExceptionReceiver exceptionReceiver,
    ScanStatistics scanStatistics)
  {
    super(operation, progressTemplate);
    mScanStatistics = scanStatistics;
    mExceptionReceiver = exceptionReceiver;
  }

  /**
   * The statistics block is appended before the exception summary, and the exception list is
   * copied at the moment this method is called.
   */
  @NotNull
  @Override
  public NotificationBuilder ntOperationCompleted(long queuedTimestamp, long startTimestamp)
  {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTimestamp, startTimestamp);

    notificationBuilder.append(new SmartScanStatsNotificationPart(mScanStatistics));

    BodyNotificationPart exceptionSummary = new GenericExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    notificationBuilder.append(exceptionSummary);

    return notificationBuilder;
  }

  /**
   * An inner class, so it reaches mOperation from the enclosing factory's superclass. The severity
   * level is ignored, and each counter is printed on its own line.
   */
  class SmartScanStatsNotificationPart implements BodyNotificationPart
  {
    private final ScanStatistics mStatistics;

    SmartScanStatsNotificationPart(ScanStatistics statistics)
    {
      mStatistics = statistics;
    }

    @Override
    public void appendText(StringBuilder sb, SeverityLevel severityLevel)
    {
      sb.append("- stats -\n");
      sb.append("       skipped accounts(by COS): ").append(mStatistics.getCountSkippedAccountsByCOS()).append("\n");
      sb.append("                   item updated: ").append(mStatistics.getCountUpdatedItems()).append("\n");
      sb.append("                   new metadata: ").append(mStatistics.getCountNewItems()).append("\n");
      sb.append("                      new files: ").append(mStatistics.getCountDigests()).append("\n");
      sb.append("             I/O read exception: ").append(mStatistics.getCountIOErrors()).append("\n");
      // Joins the addresses with a comma and a space; unlike the other lines, this one ends
      // without a newline.
      sb.append("  additional notification mails: ").append(StringUtils.join(mOperation.getOperationInfo().getAdditionalNotificationAddresses(), ", "));
    }
  }
}
