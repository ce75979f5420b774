/*
 * Stores timestamped server configuration snapshots under server/, each named backup_ followed by
 * the time formatted as dd_MM_yy#HH_mm_ss. write names the file from the Clock's current time.
 * read(long) picks the newest snapshot not later than the given time.
 * readAllServerConfigurationFiles loads every snapshot, keyed by its parsed time in epoch
 * milliseconds. Reads block and parse JSON into a Container.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Error.UnableToReadConfigurationBackupFileError;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.filters.FilterStartsWith;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.utils.ExceptionReceiver;
import com.jalretia.utils.JsonUtils;

import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class LegacyBackupStoreServerConfiguration
{
  private final Directory mBackupDir;
  private final Clock     mClock;

  private static final String CONFIGURATION_FILE = "backup_";
  /**
   * Resolution is one second with a two-digit year, so two writes in the same second resolve to
   * the same file name.
   */
  private static final String DATE_FORMAT        = "dd_MM_yy#HH_mm_ss";

  private static final DateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);

  public LegacyBackupStoreServerConfiguration(Directory backupDir)
  {
    // Uses the real clock; the second constructor accepts any Clock.
    this(backupDir, ActualClock.sInstance);
  }

  public LegacyBackupStoreServerConfiguration(Directory backupDir, Clock clock)
  {
    mBackupDir = backupDir;
    mClock = clock;
  }

  /**
   * Lists server/ files that start with the prefix. A file whose name does not parse, or whose
   * read fails, goes to exceptionReceiver and is skipped, so only a listing failure fails the
   * future. Names that parse to the same instant keep the last one read.
   */
  public Future<Map<Long, Container>, VfsError> readAllServerConfigurationFiles(
      ExceptionReceiver exceptionReceiver
  )
  {
    Promise<Map<Long, Container>, VfsError> future = new VfsPromise<Map<Long, Container>>();
    Iterator<File> backup_files_iterator;
    try
    {
      backup_files_iterator = new FilteredIterator<File>(
          new FilterStartsWith(CONFIGURATION_FILE),
          mBackupDir.resolveDirectory("server").fileIterator().syncAndGet()
      );
    }
    catch (VfsError vfsError)
    {
      return future.setFailure(vfsError);
    }
    Map<Long, Container> configs = new HashMap<Long, Container>();
    while (backup_files_iterator.hasNext())
    {
      File file = backup_files_iterator.next();
      String configurationFileName = file.getName();
      try
      {
        // replace strips every occurrence of the prefix, while getValidConfiguration uses
        // replaceFirst.
        Date date = sDateFormat.parse(configurationFileName.replace(CONFIGURATION_FILE, ""));
        Future<Container, VfsError> futureRead = read(file);
        if (futureRead.isSuccess())
        {
          configs.put(date.getTime(), futureRead.awaitUninterruptibly().getNow());
        }
        else
        {
          exceptionReceiver.receiveException(futureRead.cause());
        }
      }
      catch (ParseException e)
      {
        exceptionReceiver.receiveException(e);
      }
    }

    return future.setSuccess(configs);
  }

  public Future<WriteInfo, VfsError> write(
      Container configuration
  )
  {
    String fileName = CONFIGURATION_FILE + sDateFormat.format(new Date(mClock.now()));
    File configurationFile = mBackupDir.resolveDirectory("server").resolveFile(fileName);
    LegacyBackupStoreWriter legacyBackupStoreWriter = new LegacyBackupStoreWriter(configurationFile);

    byte[] bytes_to_write;
    try
    {
      bytes_to_write = new JSONObject(configuration).toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      Promise<WriteInfo, VfsError> promise;
      promise = new VfsPromise<WriteInfo>();
      promise.setFailure(e);
      return promise;
    }

    return legacyBackupStoreWriter.write(bytes_to_write);
  }

  /**
   * Takes a bare file name inside server/; a missing file yields success with length 0 after a
   * warning.
   */
  public Future<WriteInfo, VfsError> remove(String fileName)
  {
    File configurationsFile = mBackupDir.resolveDirectory("server").resolveFile(fileName);
    LegacyBackupStoreWriter legacyBackupStoreWriter = new LegacyBackupStoreWriter(configurationsFile);
    return legacyBackupStoreWriter.remove();
  }

  /**
   * Returns an empty container when no snapshot is at or before time.
   */
  public Future<Container, VfsError> read(
      long time
  )
  {
    {
      try
      {
        File file_to_read = getValidConfiguration(time);
        if (file_to_read != null)
        {
          return read(getValidConfiguration(time));
        }
      }
      catch (VfsError vfsError)
      {
        return new VfsPromise<Container>().setFailure(vfsError);
      }
      VfsPromise<Container> future = new VfsPromise<Container>();
      future.setSuccess(new ContainerImpl());
      return future;
    }
  }

  private Future<Container, VfsError> read(
      File configurationsFile
  )
  {
    Promise<Container, VfsError> promise;
    promise = new VfsPromise<Container>();
    try
    {
      byte[] data = configurationsFile.readAll().get();

      JSONObject configuration = JsonUtils.readJSONObject(data);
      promise.setSuccess(ZEUtils.buildContainer(configuration));
    }
    catch (JSONException e)
    {
      // A malformed JSON file is reported with its path instead of the raw JSONException.
      promise.setFailure(new UnableToReadConfigurationBackupFileError(configurationsFile.getPath()));
    }
    catch (InterruptedException e)
    {
      promise.setFailure(e);
    }
    catch (ExecutionException e)
    {
      promise.setFailure(e);
    }
    return promise;
  }

  /**
   * Keeps the largest parsed time that is at most time. For example, with snapshots at 100 and 200
   * ms, time 150 selects 100 and time 50 selects none. Because selectedTime starts at 0 and the
   * comparison is strict, a snapshot at epoch 0 or earlier is never chosen. Names that fail to
   * parse are skipped.
   */
  private File getValidConfiguration(
      long time
  ) throws VfsError
  {
    Directory configurations =
        mBackupDir.resolveDirectory("server");
    Iterator<File> filesIterator = configurations.fileIterator().syncAndGet();

    File validFile = null;
    long selectedTime = 0;
    while (filesIterator.hasNext())
    {
      File file = filesIterator.next();
      try
      {
        long configTime =
            sDateFormat.parse(file.getName().replaceFirst(CONFIGURATION_FILE, "")).getTime();
        if (configTime <= time && configTime > selectedTime)
        {
          selectedTime = configTime;
          validFile = file;
        }
      }
      catch (ParseException ignored)
      {

      }
    }
    return validFile;
  }
}
