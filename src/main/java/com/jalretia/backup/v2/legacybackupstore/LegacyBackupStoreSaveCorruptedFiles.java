/*
 * Moves damaged, invalid or orphaned items of a backup store into the side folders
 * "corruptedMetadata" and "orphanedBlobs" under the accessor root, and for most entry points
 * removes the original afterwards. Each public method resolves its item against the root, asks
 * getCopyName for a free destination, copies, and adds the copied byte count to mSize, which
 * getWrittenSize reports. Most steps block on syncAndGet, so the returned futures are usually
 * already complete. moveCorruptedMetadataFile instead chains the removal onto the save future
 * through a listener.
 */
package com.jalretia.backup.v2.legacybackupstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.backup.v2.WriteInfoImpl;
import com.jalretia.lib.Error.UnableToFindAccountInPathError;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.SimpleFutureListener;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.Directory;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.Null;
import com.jalretia.lib.vfs.RelativePath;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;

import java.util.Iterator;

import org.openzal.zal.Utils;

public class LegacyBackupStoreSaveCorruptedFiles
{
  private final BackupStoreAccessor mBackupStoreAccessor;
  /**
   * Bytes copied by every call on this instance, summed from the WriteInfo written lengths; it is
   * never reset.
   */
  private       long                mSize;

  @Inject
  public LegacyBackupStoreSaveCorruptedFiles(
      @Assisted BackupStoreAccessor backupStoreAccessor
  )
  {
    mBackupStoreAccessor = backupStoreAccessor;
    mSize = 0;
  }

  /**
   * Copies the metadata file for id into corruptedMetadata and leaves the original in place. A
   * failed lookup fails the promise at once; otherwise SimpleFutureListener relays the save's
   * outcome to the promise.
   */
  public Future<Null, VfsError> saveCorruptedMetadataFile(
      String id
  )
  {
    VfsPromise<Null> promise = new VfsPromise<Null>();

    File metadata;
    try
    {
      metadata = ZEUtils.getMetadataFileById(mBackupStoreAccessor, id);
    }
    catch (UnableToFindAccountInPathError unableToFindAccountInPathError)
    {
      return promise.setFailure(unableToFindAccountInPathError);
    }
    catch (VfsError vfsError)
    {
      return promise.setFailure(vfsError);
    }

    saveCorruptedMetadataFile(metadata)
        .addListener(new SimpleFutureListener<Null, VfsError>(promise));

    return promise;
  }

  /**
   * Works like saveCorruptedMetadataFile(String), but removes the entry through the accessor only
   * after the copy succeeds, so a failed copy leaves the original untouched.
   */
  public Future<Null, VfsError> moveCorruptedMetadataFile(
      final String id
  )
  {
    final VfsPromise<Null> promise = new VfsPromise<Null>();

    File metadata;
    try
    {
      metadata = ZEUtils.getMetadataFileById(mBackupStoreAccessor, id);
    }
    catch (UnableToFindAccountInPathError unableToFindAccountInPathError)
    {
      return promise.setFailure(unableToFindAccountInPathError);
    }
    catch (VfsError vfsError)
    {
      return promise.setFailure(vfsError);
    }

    saveCorruptedMetadataFile(metadata)
        .addListener(
            new FutureListener<Null, VfsError>()
            {
              @Override
              public void operationComplete(
                  Future<Null, VfsError> future
              )
                  throws Exception
              {
                if (future.isSuccess())
                {
                  // Removal goes by id through the accessor, not through the resolved File, and
                  // its outcome becomes the outcome of the returned promise.
                  mBackupStoreAccessor.remove(id)
                      .addListener(new SimpleFutureListener<Null, VfsError>(promise));
                }
                else
                {
                  promise.setFailure(future.cause());
                }
              }
            }
        );

    return promise;
  }

  /**
   * Uses the metadata file's path relative to the root as a directory path. An existing empty
   * directory is simply removed. In every other case, including a directory that does not exist,
   * it is copied to corruptedMetadata/<path>.N and then removed recursively.
   */
  public Future<Null, VfsError> moveInvalidMetadataDirectory(
      String id
  )
  {
    VfsPromise<Null> promise = new VfsPromise<Null>();

    try
    {
      File metadata = ZEUtils.getMetadataFileById(mBackupStoreAccessor, id);
      RelativePath path = mBackupStoreAccessor.getRoot().getPath()
          .getSubdirectoryRelativePath(metadata.getPath());
      final Directory directory = mBackupStoreAccessor.getRoot().resolveDirectory(path);
      if (directory.exists().syncAndGet() &&
          !((Iterator<?>) directory.iterator().syncAndGet()).hasNext())
      {
        directory.removeIfEmpty().syncAndGet();
      }
      else
      {
        // getCopyName(Directory) always adds a suffix, so the first target is <path>.1.
        final Directory copy = getCopyName(
            mBackupStoreAccessor.getRoot()
                .resolveDirectory("corruptedMetadata").resolveDirectory(path)
        );
        Future<WriteInfo, VfsError> future = directory.copy(copy);
        future.syncAndGet();
        // On failure the method returns before the recursive delete, so the source directory
        // stays.
        if (!future.isSuccess())
        {
          return promise.setFailure(future.cause());
        }
        mSize += future.awaitUninterruptibly().getNow().getWrittenLength();
        directory.removeRecursive().syncAndGet();
      }
    }
    catch (UnableToFindAccountInPathError err)
    {
      return promise.setFailure(err);
    }
    catch (VfsError err)
    {
      return promise.setFailure(err);
    }
    return promise.setSuccess(null);
  }

  /**
   * The destination mirrors the file's path under the root, e.g. root/a/b/meta goes to
   * root/corruptedMetadata/a/b/meta, or to meta.1 if that name is taken. The returned promise is
   * already complete when this method returns, and mSize grows only when the copy future reports
   * success.
   */
  private Future<Null, VfsError> saveCorruptedMetadataFile(
      File metadata
  )
  {
    Directory corruptedMetadata =
        mBackupStoreAccessor.getRoot().resolveDirectory("corruptedMetadata");
    File copyFile = getCopyName(corruptedMetadata.resolveFile(
        mBackupStoreAccessor.getRoot().getPath().getSubdirectoryRelativePath(
            metadata.getPath()
        )
    ));

    VfsPromise<Null> promise = new VfsPromise<Null>();
    Future<WriteInfo, VfsError> future;
    try
    {
      // Parents under corruptedMetadata may not exist yet, and the copy needs them.
      copyFile.getParent().createRecursive().syncAndGet();
      future = metadata.copy(copyFile).sync();
    }
    catch (VfsError vfsError)
    {
      return promise.setFailure(vfsError);
    }
    catch (InterruptedException e)
    {
      return promise.setFailure(e);
    }

    if (future.isSuccess())
    {
      mSize += future.awaitUninterruptibly().getNow().getWrittenLength();
    }

    return promise.setSuccess(null);
  }

  /**
   * Tries the bare name first, then name.1, name.2 and so on, until one does not exist. If
   * exists() fails, that candidate is used and any error shows up when it is written.
   */
  private File getCopyName(File file)
  {
    int i = 0;
    File copy = file;
    boolean exists = true;
    while (exists)
    {
      // Each candidate is a sibling of file, so copy.getParent() stays the same directory on every
      // pass.
      copy = copy.getParent()
          .resolveFile(file.getName() + (i > 0 ? "." + i : ""));
      try
      {
        exists = copy.exists().syncAndGet();
      }
      catch (VfsError e)
      {
        exists = false;
      }
      i++;
    }

    return copy;
  }

  /**
   * Unlike the File version, this one never tries the bare name: the candidates are name.1, name.2
   * and so on. A failed exists() check ends the search on that candidate.
   */
  private Directory getCopyName(Directory directory)
  {
    int i = 0;
    Directory copy = directory;
    boolean exists = true;
    while (exists)
    {
      copy = copy.getParent()
          .resolveDirectory(directory.getName() + "." + (++i));
      try
      {
        exists = copy.exists().syncAndGet();
      }
      catch (VfsError e)
      {
        exists = false;
      }
    }

    return copy;
  }

  /**
   * Copies the blob at digestPath to orphanedBlobs/<digest file name>, adding a suffix if the name
   * is taken. The original is removed even when the copy fails; that failure is only logged and
   * does not fail the promise.
   */
  public Future<Null, VfsError> moveOrphanedBlob(
      AbsolutePath digestPath
  )
  {
    VfsPromise<Null> promise = new VfsPromise<Null>();
    try
    {
      RelativePath relativePath = mBackupStoreAccessor.getRoot().getPath()
          .getSubdirectoryRelativePath(digestPath);
      File orphan = mBackupStoreAccessor.getRoot().resolveFile(relativePath);
      Directory orphanedBloblsDir =
          mBackupStoreAccessor.getRoot().resolveDirectory("orphanedBlobs");
      if (!orphanedBloblsDir.exists().syncAndGet())
      {
        orphanedBloblsDir.create();
      }

      File copy = getCopyName(orphanedBloblsDir.resolveFile(digestPath.getName()));
      Future<WriteInfo, VfsError> future = orphan.copy(copy);
      future.syncAndGet();
      if (!future.isSuccess())
      {
        ZELog.backup.warn(Utils.exceptionToString(future.cause()));
      }
      else
      {
        mSize += future.awaitUninterruptibly().getNow().getWrittenLength();
      }

      orphan.remove().syncAndGet();
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }
    return promise.setSuccess(null);
  }

  public long getWrittenSize()
  {
    return mSize;
  }

  /**
   * Saves any file through the same path as metadata, so it lands under corruptedMetadata at its
   * relative path, and then deletes it. The returned WriteInfo always has length 0; the copied
   * bytes show up only in getWrittenSize.
   */
  public Future<WriteInfo, VfsError> moveCorruptedFile(
      AbsolutePath path
  )
  {
    RelativePath relativePath = mBackupStoreAccessor.getRoot().getPath()
        .getSubdirectoryRelativePath(path);
    File invalidFile = mBackupStoreAccessor.getRoot().resolveFile(relativePath);
    // The private save returns a promise that is already complete, so isSuccess can be checked
    // right away.
    Future<Null, VfsError> future = saveCorruptedMetadataFile(invalidFile);
    if (!future.isSuccess())
    {
      return new VfsPromise<WriteInfo>().setFailure(future.cause());
    }
    VfsPromise<WriteInfo> promise = new VfsPromise<WriteInfo>();
    try
    {
      invalidFile.remove().syncAndGet();
    }
    catch (VfsError e)
    {
      return promise.setFailure(e);
    }

    return promise.setSuccess(new WriteInfoImpl(0));
  }
}
