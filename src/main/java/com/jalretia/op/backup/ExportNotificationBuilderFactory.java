/*
 * Extends the generic notification factory so an export's completion notification carries, after
 * the base content, the operation info, a block of scan statistics and a summary of the collected
 * exceptions. The statistics object and exception receiver are held by reference and read when the
 * notification is built and rendered, not when this factory is constructed. An inner part formats
 * the statistics as aligned, labelled lines.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericOperationInfoNotificationPart;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class ExportNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  private final ExportOperationExceptionReceiver mExceptionReceiver;
  private final ScanStatistics                   mScanStatistics;

  public ExportNotificationBuilderFactory(
    ExportOperation exportOperation,
    String          progressTemplate,
    ScanStatistics scanStatistics,
    ExportOperationExceptionReceiver exceptionReceiver
  )
  {
    super(exportOperation, progressTemplate);
    mScanStatistics = scanStatistics;
    mExceptionReceiver = exceptionReceiver;
  }

  @NotNull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    // The base notification is built first, then the three parts are appended in order: operation
    // info, statistics, exception summary.
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    notificationBuilder.append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()));
    notificationBuilder.append(new ExportStatsNotificationPart(mScanStatistics));

    // Built from the receiver's exception list as it stands when the completion notification is
    // requested.
    BodyNotificationPart exceptionSummary = new GenericExceptionNotificationPart(
      mExceptionReceiver.getExceptionList()
    );
    notificationBuilder.append(exceptionSummary);
    return notificationBuilder;
  }

  /**
   * Inner rather than static so appendText can reach the enclosing factory's mOperation for the
   * additional notification addresses.
   */
  class ExportStatsNotificationPart implements BodyNotificationPart
  {
    private final ScanStatistics mStatistics;

    ExportStatsNotificationPart(ScanStatistics statistics)
    {
      mStatistics = statistics;
    }

    @Override
    public void appendText(StringBuilder sb, SeverityLevel severityLevel)
    {
      // Labels are left-padded to a common width so values line up in one column; severityLevel is
      // ignored, so every level gets the same text.
      sb.append("- stats -\n");
      sb.append("                       accounts: ")
        .append(mStatistics.getCountNewAccounts())
        .append("\n");
      sb.append("       skipped accounts(by COS): ")
        .append(mStatistics.getCountSkippedAccountsByCOS())
        .append("\n");
      sb.append("                       metadata: ")
        .append(mStatistics.getCountNewItems())
        .append("\n");
      sb.append("                          files: ")
        .append(mStatistics.getCountDigests())
        .append("\n");
      sb.append("                  checked items: ")
        .append(mStatistics.getCountCheckedItems())
        .append("\n");
      sb.append("                    backup path: ")
        .append(mStatistics.getBackupPath())
        .append("\n");
      sb.append("                  skipped items: ")
        .append(mStatistics.getCountSkippedItems())
        .append("\n");
      sb.append("             I/O read exception: ")
        .append(mStatistics.getCountIOErrors())
        .append("\n");
      sb.append("              num skipped files: ")
        .append(mStatistics.getCountSkippedFiles())
        .append("\n");

      sb.append("                      items/sec: ")
        .append(mStatistics.getCountItemsPerSecond())
        .append("\n");
      // Addresses are joined with a comma and space, so an empty collection leaves only the label
      // on this line.
      sb.append("  additional notification mails: ")
        .append(StringUtils.join(mOperation.getOperationInfo().getAdditionalNotificationAddresses(), ", "))
        .append("\n");
    }
  }
}
