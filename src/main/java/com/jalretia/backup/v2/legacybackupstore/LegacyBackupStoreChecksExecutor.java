/*
 * Runs pre-operation checks against the root directory of a backup virtual file system, one check
 * per CheckType value, each returning normally on success or throwing an OperationBlockingError
 * subtype. The constructor captures the root once, and the checks share it; the read and write
 * checks ask the file system for its root again. Each VfsError raised by a file system call inside
 * the checks is wrapped in OperationBlockingError, so callers handle a single exception type. The
 * case-sensitivity verdict is kept in a small timed holder that is replaced after each probe, so
 * repeated checks within the expiry window do not touch the disk.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.jalretia.backup.v2.CheckType;
import com.jalretia.backup.v2.SpaceThresholdProvider;
import com.jalretia.lib.ConfigAccessor;
import com.jalretia.lib.Error.BackupNotInitializedError;
import com.jalretia.lib.Error.BackupPathAlreadyInUseError;
import com.jalretia.lib.Error.CaseInsensitiveBackupError;
import com.jalretia.lib.Error.DestinationNotEmptyError;
import com.jalretia.lib.Error.FreeSpaceUnderThresholdError;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.PathDoesNotExistsError;
import com.jalretia.lib.Error.UnableToCheckCaseSensitiveError;
import com.jalretia.lib.Error.UnableToReadDirectoryError;
import com.jalretia.lib.Error.UnableToWriteOnFolderError;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Node;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.ZxVFS;

import java.util.Iterator;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

/**
 * class for running checks
 */
public class LegacyBackupStoreChecksExecutor
{

  private final SpaceThresholdProvider mSpaceThresholdProvider;
  private final ConfigAccessor         mConfigAccessor;
  private final Directory              mBackupDir;
  private final ZxVFS mFileSystem;
  /**
   * Not final because each probe replaces it with a freshly stamped holder; the initial holder is
   * stamped at time zero, so the first case-sensitivity check probes the disk.
   */
  private CaseSensitiveCheckCache mCaseSensitiveCheckCache;

  public LegacyBackupStoreChecksExecutor(
          SpaceThresholdProvider spaceThresholdProvider,
          ConfigAccessor configAccessor,
          ZxVFS fileSystem

  )
  {
    mSpaceThresholdProvider = spaceThresholdProvider;
    mConfigAccessor = configAccessor;
    mFileSystem = fileSystem;
    mBackupDir = mFileSystem.getRoot();
    mCaseSensitiveCheckCache = new CaseSensitiveCheckCache();
  }

  /**
   * Dispatches to the matching private check and returns normally when it passes; a CheckType
   * value without a case here throws an unchecked RuntimeException instead of an
   * OperationBlockingError.
   */
  public void check(CheckType checkType) throws OperationBlockingError
  {
    switch (checkType) {
      case CASE_SENSITIVE:
        checkFileSystemsCaseSensitive();
        break;
      case LOCK:
        checkLock();
        break;
      case LOCK_MUST_EXIST:
        checkLockPresence();
        break;
      case THRESHOLD:
        checkThreshold();
        break;
      case CONSISTENCY:
        checkIsInitialized();
        break;
      case EMPTY:
        checkIsEmpty();
        break;
      case WRITE:
        checkWrite();
        break;
      case READ:
        checkRead();
        break;
      default:
        throw new RuntimeException("Not supported check.");
    }
  }

  /**
   * Fails on the first child that still reports existing; children that report not existing, or
   * are neither file nor directory, are ignored, and an empty listing passes.
   */
  private void checkIsEmpty() throws OperationBlockingError
  {
    try {
      final Iterator<Node> iterator = mBackupDir.iterator().syncAndGet();
      if (iterator.hasNext()) {
        while (iterator.hasNext()) {
          final Node node = iterator.next();
          if ((node.isDirectory() && node.getDirectory().exists().syncAndGet())
              || (node.isFile() && node.getFile().exists().syncAndGet())) {
            throw new DestinationNotEmptyError(mBackupDir.getPath().toString());
          }
        }
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  /**
   * A missing root is reported before a missing backupstat marker, so only an existing root can
   * yield BackupNotInitializedError.
   */
  private void checkIsInitialized() throws OperationBlockingError
  {
    try {
      if (!mBackupDir.exists().syncAndGet()) {
        throw new PathDoesNotExistsError(mBackupDir.getPath().toString());
      }
      if (!mBackupDir.resolveFile("backupstat").exists().syncAndGet()) {
        throw new BackupNotInitializedError();
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  private void checkRead() throws OperationBlockingError
  {
    try {
      if (!mFileSystem.getRoot().isReadable().syncAndGet()) {
        throw new UnableToReadDirectoryError(mBackupDir.getPath().toString());
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  private void checkWrite() throws OperationBlockingError
  {
    try {
      if (!mFileSystem.getRoot().isWriteable().syncAndGet()) {
        throw new UnableToWriteOnFolderError(mBackupDir.getPath().toString());
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  private void checkThreshold() throws OperationBlockingError
  {
    // Integer division rounds down to whole megabytes, e.g. 5,767,168 bytes gives 5.
    long free_mb = mFileSystem.getAvailableSpace() / 1024 / 1024;
    long threshold = mSpaceThresholdProvider.getSpaceThresholdInMb();
    // A threshold of zero or less disables the check; otherwise free space equal to the threshold
    // already fails, e.g. threshold 5 with 5 MB free throws.
    if (threshold > 0 & threshold >= free_mb) {
      throw new FreeSpaceUnderThresholdError(free_mb);
    }
  }

  private void checkLockPresence() throws OperationBlockingError
  {
    // This server's own lock file name is lock_ followed by the current server id; its absence is
    // reported as an uninitialized backup.
    String mylockfilename = "lock_" + mConfigAccessor
        .getCurrentServerId();
    try {
      if (!mBackupDir.resolveFile(mylockfilename).exists().syncAndGet()) {
        throw new BackupNotInitializedError();
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  private void checkLock() throws OperationBlockingError
  {
    String mylockfilename = "lock_" + mConfigAccessor
        .getCurrentServerId();
    try {
      // Passes when the root is missing, holds no lock_ files, or holds only this server's lock;
      // any other lock_ name, e.g. lock_2 when this server's file is lock_1, means the path is in
      // use.
      if (mBackupDir.exists().syncAndGet()) {
        Iterator<com.jalretia.lib.vfs.File> files = mBackupDir.fileIterator()
            .syncAndGet();
        while (files.hasNext()) {
          com.jalretia.lib.vfs.File file = files.next();
          if (file.getName().startsWith("lock_")) {
            if (!file.getName().equals(mylockfilename)) {
              throw new BackupPathAlreadyInUseError(
                  mBackupDir.getPath().toString());
            }
          }
        }
      }
    } catch (VfsError error) {
      throw new OperationBlockingError(error);
    }
  }

  /**
   I create file .aa,
   if the filesystem is case sensitive .AA will not be there
   if it is there we have an error, finally delete .aa and cleanup.
   */
  private void checkFileSystemsCaseSensitive() throws OperationBlockingError
  {
    if (mCaseSensitiveCheckCache.isExpired()) {
      try {
        // On a case-insensitive file system .aa and .AA resolve to the same entry, so .AA reports
        // existing.
        final File file_lower_case = mBackupDir.resolveFile(".aa").create()
                                               .syncAndGet();
        final File file_upper_case = mBackupDir.resolveFile(".AA");
        boolean isCaseSensitive = !file_upper_case.exists().syncAndGet();
        // The verdict is stored before .aa is removed; any exception during the probe, removal
        // included, becomes UnableToCheckCaseSensitiveError.
        mCaseSensitiveCheckCache = new CaseSensitiveCheckCache(isCaseSensitive);
        file_lower_case.remove();
      } catch (Exception e) {
        throw new UnableToCheckCaseSensitiveError(e);
      }
    }
    if (!mCaseSensitiveCheckCache.getResult()) {
      throw new CaseInsensitiveBackupError(mBackupDir.getPath().toString());
    }
  }

  /**
   * Immutable pair of a verdict and the clock time it was taken; the constructors without a result
   * store false at time zero, while the others stamp the clock's current time.
   */
  private static class CaseSensitiveCheckCache
  {
    private final long mTime;
    private final boolean mResult;
    private final Clock mClock;

    public CaseSensitiveCheckCache()
    {
      mClock = ActualClock.sInstance;
      mResult = false;
      mTime = 0;
    }

    public CaseSensitiveCheckCache(boolean result)
    {
      mClock = ActualClock.sInstance;
      mResult = result;
      mTime = mClock.now();
    }

    public CaseSensitiveCheckCache(Clock clock)
    {
      mClock = clock;
      mResult = false;
      mTime = 0;
    }

    public CaseSensitiveCheckCache(boolean result, Clock clock)
    {
      mClock = clock;
      mResult = result;
      mTime = mClock.now();
    }

    public boolean isExpired()
    {
      final long now = mClock.now();
      // Expired once 60000 clock units have passed, e.g. stamped at 1000 it is fresh at 60999 and
      // expired at 61000.
      return now - mTime >= 60000;
    }

    public boolean getResult()
    {
      return mResult;
    }
  }
}
