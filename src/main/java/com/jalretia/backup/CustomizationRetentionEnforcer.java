/*
 * Deletes old server customization archives from the server folder under a backup path, keeping a
 * thinned-out history. Each matching file is grouped by how many days before today's midnight the
 * date in its name lies. Files up to the retention count are kept. In the window after that, files
 * are deleted except one on the oldest day that has any. Files at twice the retention or older are
 * left alone. main builds test files and checks these outcomes.
 */
package com.jalretia.backup;

import com.jalretia.lib.log.ZELog;
import com.jalretia.license.TestClock;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.openzal.zal.Utils;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/*
  Thins out server customization archives that are older than the retention period.
  */
public class CustomizationRetentionEnforcer
{
  private final String mBackupPath;
  private final int    mRetentionDays;
  /**
   * The filter uses this shared parser for the date part of names, while getDaysAgo builds its own
   * instance with the same pattern.
   */
  private static final DateFormat mCustDateFormat = new SimpleDateFormat("dd_MM_yy#HH_mm_ss".substring(0,8));
  /**
   * Midnight of the creation day, so an enforcer judges every age against the day it was created
   * on.
   */
  private final long mCurrentDate;
  private static final long MILLIS_IN_DAY = 24*60*60*1000;
  /**
   * Half a day, used to round ages to the nearest whole day.
   */
  private static final long HALF_MILLIS_IN_DAY = 12*60*60*1000;

  public CustomizationRetentionEnforcer(String backupPath, int retentionDays)
  {
    this(backupPath, retentionDays, ActualClock.sInstance);
  }

  public CustomizationRetentionEnforcer(String backupPath, int retentionDays, Clock clock)
  {
    mBackupPath = backupPath;
    mRetentionDays = retentionDays;
    Calendar temp = clock.getCurrentTime();
    temp.set(Calendar.MILLISECOND, 0);
    temp.set(Calendar.MINUTE, 0);
    temp.set(Calendar.HOUR_OF_DAY, 0);
    mCurrentDate = temp.getTimeInMillis();
  }

  public void enforceCustomizationRetentionPolicy()
  {
    try
    {
      // A retention of zero turns enforcement off entirely.
      if(mRetentionDays == 0)
      {
        return;
      }

      File customizationDirectory = new File(mBackupPath, "server");
      if(!customizationDirectory.exists() || !customizationDirectory.isDirectory())
      {
        return;
      }

      File[] customizationFiles = customizationDirectory.listFiles(new CustomizationFileFilter());
      // Files are grouped by rounded age in days, and a day with no files has no entry.
      HashMap<Integer, List<File>> fileMap = new HashMap();
      for(File customizationFile : customizationFiles)
      {
        Integer daysAgo = getDaysAgo(customizationFile);
        List<File> fileList = fileMap.get(daysAgo);
        if(fileList == null)
        {
          fileList = new ArrayList();
        }
        fileList.add(customizationFile);
        fileMap.put(daysAgo, fileList);
      }

      // Example with retention 30: days 1 to 30 are never touched, the loop visits days 31 to 59,
      // and days 60 and older are never touched.
      int rangeEnd = mRetentionDays*2;

      for(int i = mRetentionDays+1; i < rangeEnd; i++)
      {
        List<File> fileList = fileMap.get(i);
        // A day's files are all deleted while any later day in the window still has files, and the
        // oldest populated day keeps one. With daily files and retention 30, days 31 to 58 are
        // emptied and one file on day 59 survives.
        if(thereAreFilesInRange(fileMap, i+1, rangeEnd))
        {
          removeAllFiles(fileList);
        }
        else
        {
          removeAllButOne(fileList);
        }
      }
    }catch(Throwable throwable)
    {
      ZELog.backup.err("Exception while enforcing customization retention policy: "+Utils.exceptionToString(throwable));
    }
  }

  private void removeAllButOne(List<File> fileList)
  {
    if(fileList == null)
    {
      return;
    }
    int size = fileList.size();
    // Starting at index 1 keeps whichever file came first in listFiles order, which carries no
    // sorting guarantee.
    for(int i = 1; i < size; i++)
    {
      File file = fileList.get(i);
      if(!file.delete())
      {
        ZELog.backup.err("Could not enforce retention on file: " + file.getAbsoluteFile() + ". File could not be deleted.");
      }
    }
  }

  private void removeAllFiles(List<File> fileList)
  {
    if(fileList == null)
    {
      return;
    }
    for(File file : fileList)
    {
      if (!file.delete())
      {
        ZELog.backup.err("Could not enforce retention on file: " + file.getAbsoluteFile() + ". File could not be deleted.");
      }
    }
  }

  private boolean thereAreFilesInRange(
      HashMap<Integer, List<File>> fileMap,
      int rangeStart,
      int rangeEnd)
  {
    // rangeEnd is exclusive, so at the window's last day the range is empty and the result is
    // false.
    for(int i = rangeStart; i < rangeEnd; i++)
    {
      List<File> fileList = fileMap.get(i);
      if(fileList != null && !fileList.isEmpty()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the file's age in days before today's midnight, rounded to the nearest day, or -1 if
   * the name does not parse.
   */
  public Integer getDaysAgo(File customizationFile)
  {
    try
    {
      DateFormat custDateFormat = new SimpleDateFormat("dd_MM_yy#HH_mm_ss".substring(0, 8));
      // Only the leading day, month and year are parsed after the prefix is stripped, and the rest
      // of the name is ignored. Each file therefore counts as made at midnight of its day.
      long fileTimeInMillis = custDateFormat.parse(
          customizationFile
              .getName()
              .substring(BackupServerCustomizationsOperation.PREFIX.length())).getTime();
      long diff = mCurrentDate-fileTimeInMillis;
      int days = (int) (diff / MILLIS_IN_DAY);
      int q = (int) (diff % MILLIS_IN_DAY);
      // Rounding absorbs daylight-saving shifts. Three calendar days spanning a one-hour change
      // give 2 days and 23 hours, and 23 hours is at least half a day, so the result is 3.
      return days + (q>=HALF_MILLIS_IN_DAY ? 1 : 0);
    }
    catch (ParseException e)
    {
      // don't consider this file in any case
      return -1;
    }
  }

  private class CustomizationFileFilter implements FilenameFilter
  {
    @Override
    public boolean accept(File file, String name)
    {
      // The first argument is the directory being listed, so an unwritable directory yields no
      // files at all.
      if(!file.canWrite())
      {
        return false;
      }
      if(name.startsWith(BackupServerCustomizationsOperation.PREFIX) &&
          name.endsWith(BackupServerCustomizationsOperation.SUFFIX))
      {
        try
        {
          // Names whose date part does not parse are rejected here.
          mCustDateFormat.parse(name.substring(BackupServerCustomizationsOperation.PREFIX.length()));
        }
        catch (ParseException e)
        {
          return false;
        }
        return true;
      }
      return false;
    }
  }

  public static void main(String[] args)
  {
    // Creates one empty archive per day under /tmp/server, which must already exist, runs a 30-day
    // enforcement, and prints each file whose presence differs from the expected outcome.
    Clock clock = new TestClock(2013, 6, 25);
    Calendar day = clock.getCurrentTime();
    DateFormat format = new SimpleDateFormat("dd_MM_yy#HH_mm_ss");

    // create backup for 70 days
    for(int i = 0; i < 70; i++)
    {
      day.add(Calendar.DATE, -1);
      Date date = day.getTime();
      String fileName =
          "/tmp" +
          "/server" +
          "/"+BackupServerCustomizationsOperation.PREFIX+
              format.format(date)+
              BackupServerCustomizationsOperation.SUFFIX;
      File file = new File(fileName);
      if(!file.exists())
      {
        try
        {
          if(!file.createNewFile())
          {
            System.out.println("ERROR: Unable to create file "+file.getAbsoluteFile()+".");
            return;
          }
        }
        catch (IOException e)
        {
          System.out.println(Utils.exceptionToString(e));
          return;
        }
      }
    }

    System.out.println("All files created. Enforcing retention policy.");

    CustomizationRetentionEnforcer enforcer = new CustomizationRetentionEnforcer("/tmp/", 30, clock);
    enforcer.enforceCustomizationRetentionPolicy();

    day = clock.getCurrentTime();
    for(int i = 0; i < 70; i++)
    {
      day.add(Calendar.DATE, -1);
      int daysAgo = i+1;
      Date date = day.getTime();
      String fileName =
          "/tmp" +
              "/server" +
              "/"+BackupServerCustomizationsOperation.PREFIX+
              format.format(date)+
              BackupServerCustomizationsOperation.SUFFIX;
      File file = new File(fileName);
      // Expected with retention 30: days 1 to 30 are kept, 31 to 58 are deleted, 59 survives as
      // the window's last file, and 60 onward is kept.
      if(daysAgo <= 30)
      {
        if (!file.exists())
        {
          System.out.println("File "+fileName+" should exist (is in retention) but doesn't");
        }
      }
      else if(daysAgo < 59)
      {
        if (file.exists())
        {
          System.out.println("File " + fileName + " should not exist (is out of retention) but does");
        }
      }
      else
      {
        if (!file.exists())
        {
          System.out.println("File "+fileName+" should exist (is older than retention * 2) but doesn't");
        }
      }
    }

    System.out.println("Done.");


    day = clock.getCurrentTime();

    // create backup for 400 days
    for(int i = 0; i < 400; i++)
    {
      day.add(Calendar.DATE, -1);
      Date date = day.getTime();
      String fileName =
          "/tmp" +
              "/server" +
              "/"+BackupServerCustomizationsOperation.PREFIX+
              format.format(date)+
              BackupServerCustomizationsOperation.SUFFIX;
      File file = new File(fileName);
      if(!file.exists())
      {
        try
        {
          if(!file.createNewFile())
          {
            System.out.println("ERROR: Unable to create file "+file.getAbsoluteFile()+".");
            return;
          }
        }
        catch (IOException e)
        {
          System.out.println(Utils.exceptionToString(e));
          return;
        }
      }
    }

    day = clock.getCurrentTime();
    day.add(Calendar.DATE, -400);

    // Runs enforcement once per simulated day over 400 days, advancing the clock each time so the
    // window slides. Nothing is checked afterwards.
    for(int i = 0; i < 400; i++)
    {
      day.add(Calendar.DATE, 1);
      clock = new TestClock(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
      enforcer = new CustomizationRetentionEnforcer("/tmp/", 30, clock);
      enforcer.enforceCustomizationRetentionPolicy();
    }
  }
}
