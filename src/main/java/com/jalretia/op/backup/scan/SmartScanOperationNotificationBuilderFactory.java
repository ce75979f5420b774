/*
 * Builds the completion notification for a smart scan by taking the generic completion message
 * from the base factory and appending a block of scan counters and then a warning and exception
 * summary. The exception summary is picked by getExceptionNotificationPart, which subclasses
 * override. The choice here depends on the severity level given at construction. Both appended
 * parts hold references to the statistics and exception receiver objects, so their text reflects
 * what those objects contain when appendText runs.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class SmartScanOperationNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  /**
   * Protected so the feedback subclass can build its own exception summary from the same
   * receiver's exception list.
   */
  protected final ScanOperationExceptionReceiver mExceptionReceiver;
  private final   String                         mBackupPath;
  /**
   * Only compared against DEBUG in getExceptionNotificationPart; it does not affect the stats or
   * warning text.
   */
  private final   SeverityLevel                  mSeverityLevel;
  private final   ScanStatistics                 mScanStatistics;

  public SmartScanOperationNotificationBuilderFactory(SmartScanOperation smartScanOperation, String progressTemplate, ScanOperationExceptionReceiver exceptionReceiver, ScanStatistics scanStatistics, String backupPath, SeverityLevel severityLevel)
  {
    super(smartScanOperation, progressTemplate);

    mScanStatistics = scanStatistics;
    mExceptionReceiver = exceptionReceiver;
    mBackupPath = backupPath;
    mSeverityLevel = severityLevel;
  }

  @Override @NotNull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    // The base factory builds the common part first, and the smart scan parts are appended after
    // it, stats before the warning.
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);

    notificationBuilder.append(new SmartScanStatsNotificationPart(mScanStatistics));

    // The chosen exception summary is wrapped, so the coherency warning, when present, is written
    // just before the summary.
    BodyNotificationPart exceptionSummary = new SmartScanWarningPart(mExceptionReceiver, getExceptionNotificationPart());
    notificationBuilder.append(exceptionSummary);

    return notificationBuilder;
  }

  /**
   * Non-static inner class, so it can read the outer factory's mOperation for the notification
   * addresses. Labels are padded to end in the same column, and the last line has no trailing
   * newline.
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
      sb.append("                   new accounts: ").append(mStatistics.getCountNewAccounts()).append("\n");
      sb.append("               accounts updated: ").append(mStatistics.getCountUpdatedAccounts()).append("\n");
      sb.append("       skipped accounts(by COS): ").append(mStatistics.getCountSkippedAccountsByCOS()).append("\n");
      sb.append("                   item updated: ").append(mStatistics.getCountUpdatedItems()).append("\n");
      sb.append("                   new metadata: ").append(mStatistics.getCountNewItems()).append("\n");
      sb.append("                      new files: ").append(mStatistics.getCountDigests()).append("\n");
      sb.append("                  checked items: ").append(mStatistics.getCountCheckedItems()).append("\n");
      sb.append("                    backup path: ").append(mStatistics.getBackupPath()).append("\n");
      sb.append("                  skipped items: ").append(mStatistics.getCountSkippedItems()).append("\n");
      sb.append("             I/O read exception: ").append(mStatistics.getCountIOErrors()).append("\n");
      sb.append("              num skipped files: ").append(mStatistics.getCountSkippedFiles()).append("\n");
      sb.append("                      items/sec: ").append(mStatistics.getCountItemsPerSecond()).append("\n");
      // The addresses are joined with ", ", so an empty list leaves the label with nothing after
      // it.
      sb.append("  additional notification mails: ").append(
          StringUtils.join(mOperation.getOperationInfo().getAdditionalNotificationAddresses(), ", ")
      );
    }
  }

  /**
   * Adds the coherency warning and a ready-to-run command line containing the backup path only
   * when the receiver holds at least one exception, then always delegates to the wrapped summary.
   */
  private class SmartScanWarningPart implements BodyNotificationPart
  {
    private final ScanOperationExceptionReceiver mExceptionReceiver;
    private final BodyNotificationPart            mExceptionSummary;

    public SmartScanWarningPart(ScanOperationExceptionReceiver exceptionReceiver, BodyNotificationPart exceptionSummary)
    {
      mExceptionReceiver = exceptionReceiver;
      mExceptionSummary = exceptionSummary;
    }

    @Override
    public void appendText(StringBuilder sb, SeverityLevel severityLevel)
    {
      // Example: with zero collected exceptions, only the delegated summary's text is appended.
      if (!mExceptionReceiver.getExceptionList().isEmpty()) {
        sb.append("\n\nOne or more coherency issues were found in your Backup Path.\n").append(
            "This means that one or more corrupted files or orphaned BLOBs were found, and because of this the Backup Path, in its current state, is not fully coherent and consistent.\n").append(
            "\n\nPlease run the following command to start a Coherency Check:\n").append("'zxsuite backup doCoherencyCheck ").append(
            mBackupPath).append("'");
      }

      mExceptionSummary.appendText(sb, severityLevel);
    }
  }

  /**
   * Calling equals on DEBUG rather than on the field means a null severity simply selects the
   * non-debug part. Any level other than DEBUG gets the generic exception part.
   */
  protected BodyNotificationPart getExceptionNotificationPart()
  {
    BodyNotificationPart exceptionSummary;

    if (SeverityLevel.DEBUG.equals(mSeverityLevel)) {
      exceptionSummary = new GenericDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    } else {
      exceptionSummary = new GenericExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    }
    return exceptionSummary;
  }
}
