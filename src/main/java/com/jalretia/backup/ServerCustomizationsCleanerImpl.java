/*
 * Deletes server customization archives older than a retention period. clean lists the files in
 * the backup VFS's "server" directory and keeps only those accepted by FilterCustomizationsFiles.
 * It reads each file's date from the text after "customizations_" and removes the file when that
 * time lies before now minus the retention days. Files whose names do not parse are logged and
 * kept.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.filters.FilterCustomizationsFiles;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

import java.text.ParseException;
import java.util.Iterator;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ServerCustomizationsCleanerImpl implements ServerCustomizationsCleaner
{
  private final BackupVFSProvider mVfsProvider;
  private final FilterCustomizationsFiles mFilterCustomizationsFiles;
  private final Clock mClock;
  /**
   * 86,400,000 ms, which fits in an int; the product with the day count below is computed as a
   * long.
   */
  private final long MILLIS_IN_1_DAY = 24 * 3600 * 1000;

  private final int mDataRetentionDays;

  @Inject
  public ServerCustomizationsCleanerImpl(
    BackupVFSProvider vfsProvider,
    FilterCustomizationsFiles filterCustomizationsFiles,
    @Assisted("retentionDays") int dataRetentionDays
  ) {
    this(vfsProvider, filterCustomizationsFiles, ActualClock.sInstance, dataRetentionDays);
  }

  public ServerCustomizationsCleanerImpl(
    BackupVFSProvider vfsProvider,
    FilterCustomizationsFiles filterCustomizationsFiles,
    Clock clock,
    int dataRetentionDays
  ) {
    mVfsProvider = vfsProvider;
    mFilterCustomizationsFiles = filterCustomizationsFiles;
    mClock = clock;
    mDataRetentionDays = dataRetentionDays;
  }

  @Override
  public void clean() throws VfsError {
    ZELog.backup.info("Starting clean of backup customizations older then "+mDataRetentionDays+" days.");
    ZxVFS vfs = mVfsProvider.getBackupVFS();
    Directory serverDirectory = vfs.getRoot().resolveDirectory("server");
    // With no "server" directory no archive has been written yet, so nothing is done.
    if(serverDirectory.exists().syncAndGet())
    {
      Iterator<File> fileIterator = serverDirectory.fileIterator().syncAndGet();
      FilteredIterator<File> filteredIterator = new FilteredIterator<File>(mFilterCustomizationsFiles, fileIterator);
      // Read once, so every file is measured against the same cutoff.
      long now = mClock.now();
        while (filteredIterator.hasNext()) {
            File backupFile = filteredIterator.next();
            long customizationTime;
            try {
                customizationTime = getCustomizationTime(backupFile.getName());
            } catch (ParseException ex) {
                ZELog.backup.warn(Utils.exceptionToString(ex));
                //Continue with next file if the file doesn't match our format.
                continue;
            }
            // With 7 retention days the cutoff is now minus 604,800,000 ms; a file dated exactly
            // at the cutoff is kept and one a millisecond older is removed, while 0 days removes
            // every archive dated before now.
            if (customizationTime < (now - (MILLIS_IN_1_DAY) * mDataRetentionDays)) {
                backupFile.remove();
            }
        }
    }
  }

  private long getCustomizationTime(String fileName) throws ParseException {
    int dateIndex = "customizations_".length();
    // Only checked when assertions are enabled.
    assert fileName.length() > dateIndex;
    // The remaining text still ends in ".tar.gz" after the date.
    String fileDate = fileName.substring(dateIndex);
    return BackupServerCustomizationsOperation.sDateFormat.parse(fileDate).getTime();
  }
}
