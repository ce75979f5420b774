/*
 * Builds the completion notification for a backup coherency check: the parent factory's generic
 * operation report, then a stats paragraph, then an exception summary. The constructor normalises
 * the checked store path once. The inner stats part reads that path and the shared exception
 * receiver, so the receiver must already hold the check's results when the text is rendered.
 * Subclasses change only how the exception summary is chosen, by overriding
 * getExceptionNotificationPart.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.ModuleName;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.utils.TextUtils;

import org.jetbrains.annotations.NotNull;

public class CoherencyCheckNotificationBuilderFactory extends GenericNotificationBuilderFactory
{

  private final LegacyBackupStoreProvider mBackupStoreProvider;
  private final boolean mFixBackup;
  private final SeverityLevel mSeverityLevel;
  private final String mStore;

  /**
   * Protected so subclasses can build their own exception summary from the same receiver; it also
   * supplies the duplicated-state total, moved-file count and written size used in the stats text.
   */
  protected final CoherencyCheckExceptionReceiver mExceptionReceiver;

  public CoherencyCheckNotificationBuilderFactory(
          CoherencyCheck coherencyCheck, String json,
          CoherencyCheckExceptionReceiver exceptionReceiver,
          LegacyBackupStoreProvider backupStoreProvider, boolean fixBackup, SeverityLevel severityLevel)
  {
    super(coherencyCheck, json);
    mExceptionReceiver = exceptionReceiver;
    mBackupStoreProvider = backupStoreProvider;
    mFixBackup = fixBackup;
    mSeverityLevel = severityLevel;
    // Guarantees a trailing slash so later concatenations form proper subpaths: "/opt/backup"
    // becomes "/opt/backup/", and appending CORRUPTED_METADATA and "/" then yields
    // "/opt/backup/corruptedMetadata/"; a path that already ends in a slash is kept as is.
    String store = coherencyCheck.exportParameters().getString("store");
    if (!store.endsWith("/")) {
      mStore = store + "/";
    } else {
      mStore = store;
    }
  }

  @Override
  @NotNull
  public NotificationBuilder ntOperationCompleted(
          long queuedTime, long startTime)
  {
    // The stats part is appended before the exception summary, so the summary reads as the list of
    // issues the stats header announces.
    NotificationBuilder mNotificationBuilder = super.ntOperationCompleted(queuedTime, startTime);

    mNotificationBuilder.append(new CoherencyCheckStatsNotificationPart());

    BodyNotificationPart exceptionSummary = getExceptionNotificationPart();
    mNotificationBuilder.append(exceptionSummary);

    return mNotificationBuilder;
  }

  class CoherencyCheckStatsNotificationPart implements BodyNotificationPart
  {

    @Override
    public void appendText(StringBuilder out, SeverityLevel severityLevel)
    {
      // Exactly one of three headers is written: no exceptions means the path is valid; issues
      // without fixBackup suggest rerunning with fixing enabled; issues with fixBackup say they
      // remain, adding a smart-scan hint only when the provider reports this store as the default
      // one.
      if (mExceptionReceiver.getExceptionList().isEmpty()) {
        out.append("Target path ")
           .append(mStore)
           .append(" is a valid ")
           .append(ModuleName.BACKUP.getCommercialName())
           .append(" backup path.\n");
      } else if (!mFixBackup) {
        out.append("The following coherency issues were found in your Backup Path (").
            append(mStore)
           .append(")\n");
        out.append("Please run 'zxsuite backup doCoherencyCheck ")
           .append(mStore)
           .append(" fixBackup true' to fix the coherency and consistency of your Backup Path.");

      } else {
        out.append("The following coherency issues were found in your Backup Path (")
           .append(mStore)
           .append(") and couldn't be fixed.\n");
        if (mBackupStoreProvider.isDefaultStore(
                mStore)) {
          out.append("Please run the following command to update your backup path's content to the latest state:\n")
             .append("zxsuite backup doSmartScan deep true");
        }
      }
      // The duplicated-state and moved-file lines are appended independently of the header branch,
      // so either can follow any of the three headers.
      if (mExceptionReceiver.getTotalDuplicatedStates() > 0) {
        out.append("\n").append(mExceptionReceiver.getTotalDuplicatedStates()).append(" duplicated states were found");
      }

      // The size is the receiver's written size as rendered by TextUtils, and the two folders
      // named are the CorruptedBackupFilesHandler directory names placed under the normalised
      // store.
      if (mExceptionReceiver.getMovedFilesCount() > 0) {
        out.append(mExceptionReceiver.getMovedFilesCount())
            .append(
                " corrupted metadata files or orphaned BLOBs not referenced by any metadata were moved to restore coherency (moved files size: ")
            .append(TextUtils.bytesAsDisplayString(mExceptionReceiver.getWrittenSize()))
            .append(").\n")
            .append("Corrupted files and orphaned BLOBs are stored in ")
            .append(mStore).append(CorruptedBackupFilesHandler.CORRUPTED_METADATA).append("/")
            .append(" and ")
            .append(mStore).append(CorruptedBackupFilesHandler.ORPHANED_BLOBS).append("/")
            .append(" (corrupted items are not part of the backup path)");
      }
    }
  }

  /**
   * DEBUG selects the detailed exception part and any other level the generic one; a null level
   * also gets the generic part, because equals is called on the constant.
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
