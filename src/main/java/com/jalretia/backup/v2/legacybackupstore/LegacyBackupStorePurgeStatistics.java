/*
 * Stores a Container as a JSON object in the purgestats file of a backup directory and reads it
 * back. The file is resolved again on every call, so the instance keeps no state beyond the
 * directory. Writing serialises the container's private map as UTF-8 JSON through
 * LegacyBackupStoreWriter and returns that writer's future. Reading loads the whole file
 * synchronously and returns an already completed promise.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Container;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.utils.JsonUtils;

import java.io.UnsupportedEncodingException;

/**
 * Reads and writes the purgestats file of a backup directory.
 */
public class LegacyBackupStorePurgeStatistics
{
  private final        Directory mBackupDirectory;
  private static final String    PURGE_STATISTICS_FILE = "purgestats";

  public LegacyBackupStorePurgeStatistics(Directory backupDirectory)
  {
    mBackupDirectory = backupDirectory;
  }

  public Future<Container, VfsError> read() {
    final File file = mBackupDirectory.resolveFile(PURGE_STATISTICS_FILE);

    return readContainer(file);
  }

  public Future<WriteInfo, VfsError> write(Container container) {
    final File file = mBackupDirectory.resolveFile(PURGE_STATISTICS_FILE);

    return writeContainer(container, file);
  }

  private Future<WriteInfo, VfsError> writeContainer(Container container, File file)
  {
    final LegacyBackupStoreWriter legacyBackupStoreWriter =
      new LegacyBackupStoreWriter(file);

    // Only the container's private map is serialised, as a single JSON object.
    final JSONObject jsonObject = new JSONObject(container.getPrivateMap());

    final byte[] bytes;

    try
    {
      bytes = jsonObject.toString().getBytes("UTF-8");
    }
    catch (UnsupportedEncodingException e)
    {
      // A failure here is returned as a failed future instead of being thrown, and no writer call
      // is made.
      final Promise<WriteInfo, VfsError> voidPromise = new VfsPromise<WriteInfo>();
      voidPromise.setFailure(e);
      return voidPromise;
    }

    // The write is not awaited; the caller receives the writer's future directly.
    return legacyBackupStoreWriter.write(bytes);
  }

  private Future<Container, VfsError> readContainer(File file)
  {
    final Promise<Container, VfsError> containerPromise = new VfsPromise<Container>();

    try
    {
      // get() blocks until the whole file is read. A read error or invalid JSON is caught below
      // and stored in the promise, so callers see failures only through the returned future.
      final byte[] bytes = file.readAll().get();

      final JSONObject jsonObject = JsonUtils.readJSONObject(bytes);

      containerPromise.setSuccess(ZEUtils.buildContainer(jsonObject));
    }
    catch (Exception ex)
    {
      containerPromise.setFailure(ex);
    }

    return containerPromise;
  }
}
