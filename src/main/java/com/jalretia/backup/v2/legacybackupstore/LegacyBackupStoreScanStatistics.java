/*
 * Reads and writes JSON statistics files in a backup directory, choosing the file from the
 * container type of the BackupContainerId. purgestats and backupstat sit at the top level, and
 * account statistics sit at accounts/<id>/backupstat. Reads block and give an empty container when
 * the file is missing. Writes serialize the container's private map as UTF-8 JSON through
 * LegacyBackupStoreWriter, which writes a .tmp sibling and renames it. Purge statistics can be
 * read, but write rejects that type.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.BackupContainerId;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;
import com.jalretia.lib.Future;
import com.jalretia.lib.Promise;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.utils.JsonUtils;

import java.io.UnsupportedEncodingException;

import org.openzal.zal.ZimbraId;

public class LegacyBackupStoreScanStatistics
{
  private final Directory          mBackupDirectory;
  private final BackupContainerId mBackupContainerId;
  public static final String SCAN_STATISTICS_FILE = "backupstat";
  public static final String PURGE_STATISTICS_FILE  = "purgestats";

  public LegacyBackupStoreScanStatistics(
      Directory backupDirectory,
      BackupContainerId backupContainerId
  )
  {
    mBackupDirectory = backupDirectory;
    mBackupContainerId = backupContainerId;
  }

  /**
   * An unsupported type throws at call time instead of failing the returned future.
   */
  public Future<Container, VfsError> read()
  {
    switch (mBackupContainerId.getBackupContainerType())
    {
      case PURGE_STATISTICS:
        return readPurgeStatistics();
      case SCAN_STATISTICS:
        return readScanStatistics();
      case ACCOUNT_SCAN_STATISTICS:
        return readAccountScanStatistics();
      default:
        throw new RuntimeException("Unsupported Container Type.");
    }
  }

  private Future<Container, VfsError> readPurgeStatistics()
  {
    File fullscan_statistics =
        mBackupDirectory.resolveFile(PURGE_STATISTICS_FILE);
    return readContainer(fullscan_statistics);
  }

  /**
   * Only SCAN_STATISTICS and ACCOUNT_SCAN_STATISTICS are accepted; PURGE_STATISTICS throws here.
   */
  public Future<WriteInfo, VfsError> write(Container container)
  {
    switch (mBackupContainerId.getBackupContainerType())
    {
      case SCAN_STATISTICS:
        return writeScanStatistics(container);
      case ACCOUNT_SCAN_STATISTICS:
        return writeAccountScanStatistics(container);
      default:
        throw new RuntimeException("Unsupported Container Type.");
    }
  }

  /**
   * Creates accounts/<id> first, then relays the writer's result to promise through
   * SimpleFutureListener. A VfsError from the directory creation fails a fresh promise instead.
   */
  private Future<WriteInfo, VfsError> writeAccountScanStatistics(Container container)
  {
    VfsPromise<WriteInfo> promise;
    promise = new VfsPromise<WriteInfo>();
    ZimbraId zimbraId = mBackupContainerId.getZimbraId();
    try
    {
      Directory accountsDir = mBackupDirectory.resolveDirectory("accounts");
      // The cast assumes createRecursive yields the created directory as its value.
      Directory userDir = (Directory)accountsDir.resolveDirectory(zimbraId.getId()).createRecursive().syncAndGet();
      File accountScan_statistics = userDir.resolveFile(SCAN_STATISTICS_FILE);
      writeContainer(container, accountScan_statistics).addListener(new SimpleFutureListener<WriteInfo, VfsError>(promise));
    }
    catch (VfsError e)
    {
      promise = new VfsPromise<WriteInfo>();
      promise.setFailure(e);
    }
    return promise;
  }

  private Future<WriteInfo, VfsError> writeScanStatistics(Container container)
  {
    File fullscan_statistics = mBackupDirectory.resolveFile(SCAN_STATISTICS_FILE);
    return writeContainer(container, fullscan_statistics);
  }

  /**
   * Only getPrivateMap is serialized. UTF-8 is a charset every JVM must support, so the catch
   * branch is not expected to run. The write goes through write(byte[]), so isNewFile is false.
   */
  private Future<WriteInfo, VfsError> writeContainer(Container container, File file)
  {
    LegacyBackupStoreWriter legacyBackupStoreWriter = new LegacyBackupStoreWriter(file);

    JSONObject jsonobject = new JSONObject(container.getPrivateMap());

    byte[] bytes_to_write;
    try
    {
      bytes_to_write = jsonobject.toString().getBytes("UTF-8");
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

  private Future<Container, VfsError> readAccountScanStatistics()
  {
    ZimbraId zimbraId = mBackupContainerId.getZimbraId();
    File accountScan_statistics = mBackupDirectory.resolveDirectory("accounts").resolveDirectory(zimbraId.getId())
        .resolveFile(SCAN_STATISTICS_FILE);
    return readContainer(accountScan_statistics);
  }

  private Future<Container, VfsError> readScanStatistics()
  {
    File fullscan_statistics = mBackupDirectory.resolveFile(SCAN_STATISTICS_FILE);
    return readContainer(fullscan_statistics);
  }

  /**
   * Blocks on the existence check and the read. Any exception, including a JSON parse error, fails
   * the promise rather than propagating.
   */
  private Future<Container, VfsError> readContainer(File file)
  {
    Promise<Container, VfsError> promise;
    promise = new VfsPromise<Container>();
    try
    {
      if (file.exists().syncAndGet())
      {
        byte[] data = file.readAll().get();

        JSONObject json = JsonUtils.readJSONObject(data);
        promise.setSuccess(ZEUtils.buildContainer(json));
      }
      else
      {
        promise.setSuccess(new ContainerImpl());
      }
    }
    catch (Exception e)
    {
      promise.setFailure(e);
    }
    return promise;
  }
}
