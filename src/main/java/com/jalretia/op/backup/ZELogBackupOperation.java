/*
 * Archives the previous day's rotated mailbox, sync and audit logs into one dated tar.gz per day
 * under the backup path's logs directory, and reports the outcome by notification. doOperation
 * first prunes archives older than the data retention period and skips the run if today's archive
 * already exists. It then collects candidate files with addZimbraBackuppedLogs and hands them to
 * ZEUtils.gzipDirectories. Counts and sizes are recorded in the operation context, and "done" is
 * set only on success. ntOperationCompleted reads that flag to print either the statistics or the
 * "message" attribute.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.ChatBackupHelper;
import com.jalretia.backup.ZEBackupServer;
import com.jalretia.backup.properties.BackupProperties;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEConfig;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationGroup;
import com.jalretia.op.OperationGroupSet;
import com.jalretia.utils.TextUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

public class ZELogBackupOperation extends ZEBackupOperation {

  /**
   * One pattern names the archives, matches the dated suffix of rotated logs, and is parsed back
   * from archive names while pruning, so all three stay consistent.
   */
  private static final String DATE_FORMAT = "yyyy-MM-dd";

  DateFormat df = new SimpleDateFormat(DATE_FORMAT);

  public ZELogBackupOperation(
      final Account requester,
      final String origin,
      final Provisioning mProv,
      final BackupProperties backupProperties,
      final ChatBackupHelper chatBackupHelper,
      final ConfigAccessor props) {
    super(requester, origin, "LogBackup", "Log Backup", mProv, backupProperties, chatBackupHelper, props);
  }

  @Override
  public Notification ntOperationCompleted(boolean debugInfo, long elapsedTime) {
    String subject = getCommercialModuleName() + " Notification, " + this
        .getDescName() + " Completed.";
    String text = "This is an automated notification from " + getModuleName() +
        " about " + this.getDescName() + ".\n\n";

    text = text + getDescName() + " Completed.\n";
    text = text + "\n";
    text = text + "Operation Id: " + this.getUUId().toString() + "\n";
    text = text + "Operation Host: " + ZEConfig.getCurrentServer() + "\n";
    text = text + "\n";
    text = text + this.getOperationInfo();
    text = text + "\n";
    // "done" defaults to false, so a skipped run or an I/O failure shows only the message
    // attribute instead of the counters.
    if (getContext().getAttr("done", false).equals(true)) {
      text += "Files saved: " + getContext().getAttr("filesFound") + "\n";
      text += "Bytes read: " + getContext().getAttr("readBytes") + "\n";
      text += "Bytes written: " + getContext().getAttr("writtenBytes") + "\n";
      text += "Number of skipped files: " + getContext().getAttr("numSkippedFiles") + "\n";
      text += "Files skipped:\n" + getContext().getAttr("skippedItemsExceptions") + "\n";
    } else {
      text += getContext().getAttr("message") + "\n";
    }

    if(debugInfo) {
      text = text + "- debug info -\n";
      text = text + "\n";
      text = text + " -- parameters --\n";
      text = text + TextUtils.dumpMap(getParametersMap());
      text = text + "\n";
      text = text + " -- context --\n";
      text = text + TextUtils.dumpMap(getContext().getMap());
    }

    return new ZESimpleNotification(this.getNotificationGroup(), subject,
        text, this.getOperationCompletedNotificationLevel(), getUUId().toString(),
        additionalNotificationEmails());
  }

  public OperationGroupSet getOperationGroups() {
    return new OperationGroupSet(
        OperationGroup.BACKUP,
        OperationGroup.LOG
    );
  }

  @Override
  protected void doOperation() throws OperationBlockingError {
    // getBackupPath() is concatenated directly, so it must end with a separator for logs/ to
    // become a subdirectory.
    String logBackupDirectory = getBackupPath() + "logs/";
    File dir = new File(logBackupDirectory);
    if(!dir.exists()){
      dir.mkdirs();
    }
    // There is one archive per calendar day, named with today's date plus ".tar.gz".
    String targetTarFileName = logBackupDirectory + df.format(new Date()) + ".tar.gz";
    File targetTarFile = new File(targetTarFileName);
    setParameter("target file", targetTarFileName);
    // Pruning runs before the existence check, so old archives are removed even when today's run
    // is skipped.
    deleteOldBackuppedLogs(dir);
    // An archive already present for today ends the run without touching that file; "done" stays
    // unset, so the notification shows the message.
    if (targetTarFile.exists()) {
      ZELog.backup.info("LogBackupOperation not performed: file " + targetTarFile.getAbsolutePath()
          + " already exists.");
      getContext().setAttr("message","LogBackupOperation not performed: file " + targetTarFile
          .getAbsolutePath() + " already exists.");
      return;
    }
    List<String> filesToTar = new ArrayList<>();
    addZimbraBackuppedLogs("mailbox.log", filesToTar);
    addZimbraBackuppedLogs("sync.log", filesToTar);
    addZimbraBackuppedLogs("audit.log", filesToTar);
    try {
      Map<String, String> fileMap = new HashMap<>();
      for(String s:filesToTar) {
        // Each file is mapped to "/" in the map passed to gzipDirectories, and its uncompressed
        // length is added to readBytes.
        fileMap.put(s, "/");
        getContext().add("readBytes", new File(s).length());
      }
      getContext().setAttr("filesFound",filesToTar.size());
      if (!fileMap.isEmpty()) {
        List<File> skipped = new ArrayList<File>();
        ZEUtils.gzipDirectories(fileMap, targetTarFileName, skipped);
        String skippedFilesString = ZEBackupServer.getSkippedFilesString(skipped);
        getContext().setAttr("numSkippedFiles",skipped.size());
        // A null string is replaced by an empty one, so the notification prints a blank list
        // rather than "null".
        if (skippedFilesString != null) {
          getContext().setAttr("skippedItemsExceptions", skippedFilesString);
        } else {
          getContext().setAttr("skippedItemsExceptions","");
        }
        getContext().setAttr("writtenBytes",new File(targetTarFileName).length());
        getContext().setAttr("done", true);
        ZELog.backup.info("Logs in /opt/zimbra/log/ backed up.");
      } else {
        ZELog.backup.info("LogBackupOperation not performed: no file to backup found in /opt/zimbra/log/");
        getContext().setAttr("message", "LogBackupOperation not performed: no file to backup found in /opt/zimbra/log/");
      }
    } catch (IOException e) {
      ZELog.backup.info("I/O error backing up logs in " + targetTarFileName
          + ". Do you have access right to that folder?");
      ZELog.backup.info(Utils.exceptionToString(e));
      getContext().setAttr("message", Utils.exceptionToString(e));
    }
  }

  private void deleteOldBackuppedLogs(File logdir) {
    File[] files = logdir.listFiles();
    int retention = mBackupProperties.getDataRetentionDays();
    if (files != null) {
      for (File f : files) {
        try {
          // DateFormat.parse(String) reads only the leading date, so an archive name ending in
          // ".tar.gz" still parses. Names without a leading date throw ParseException and are only
          // logged.
          long fileDate = df.parse(f.getName()).getTime();
          long now = System.currentTimeMillis();
          // Integer division truncates to whole days. With retention 60, an archive 60.9 days old
          // gives 60 and is kept, while one 61 days old gives 61 and is deleted.
          long diffDays = (now - fileDate) / (1000 * 60 * 60 * 24);
          if (diffDays > retention) {
            if (f.delete()) {
              ZELog.backup.info("File '" + f.getAbsolutePath() + "' deleted.");
            } else {
              ZELog.backup.info("Couldn't delete file '" + f.getAbsolutePath() + "'.");
            }
          }
        } catch (ParseException e) {
          ZELog.backup.warn("File '" + f.getAbsolutePath() + "' ignored.");
        }
      }
    }
  }

  private void addZimbraBackuppedLogs(String baseFile, List<String> filesToTar) {
    // Subtracting one day from the current calendar rolls back correctly across month and year
    // boundaries.
    Calendar day = new GregorianCalendar();
    day.add(Calendar.DAY_OF_MONTH, -1);
    Date dateDay = new Date();
    dateDay.setTime(day.getTimeInMillis());
    // The compressed name base.date.gz is tried first, and the plain base.date only if it is
    // absent, so a log never contributes both files.
    File logFile = new File("/opt/zimbra/log/" + baseFile + "." + df.format(dateDay) + ".gz");
    if (logFile.exists()) {
      filesToTar.add(logFile.getAbsolutePath());
    } else {
      logFile = new File("/opt/zimbra/log/" + baseFile + "." + df.format(dateDay));
      if (logFile.exists()) {
        filesToTar.add(logFile.getAbsolutePath());
      }
    }
  }

  /**
   * Delete a file or a directory, recursively.
   *
   * @param file the file or directory to delete
   */
  private void delete(File file) {
    // Children are deleted first because a directory can only be removed once it is empty.
    // Failures from File.delete are ignored.
    if (file.isDirectory()) {
      File[] list = file.listFiles();
      if (list != null) {
        for (File c : list) {
          delete(c);
        }
      }
    }
    file.delete();
  }
}
