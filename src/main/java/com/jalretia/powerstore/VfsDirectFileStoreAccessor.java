/*
 * Implements StoreAccessor on top of a file-backed Store. Blob and mailbox paths come from the
 * Store, and files are reached through the FSProvider. Copy and per-item delete return promises
 * that are completed by listeners on VFS futures. Linking and whole-mailbox deletion are done
 * synchronously by the Store, and their IOExceptions are rethrown or failed as VfsError. Through
 * the assisted factory, the caller supplies the Store and the injector supplies the rest.
 */
package com.jalretia.powerstore;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.backup.v2.WriteInfo;
import com.jalretia.lib.Future;
import com.jalretia.lib.FutureFailureListener;
import com.jalretia.lib.Promise;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.lib.vfs.VfsPromise;
import com.jalretia.lib.vfs.ZxVFS;
import com.jalretia.lib.vfs.blockingfs.BlockingFS;
import com.jalretia.powerstore.properties.PowerstoreProperties;
import com.jalretia.utils.FSProvider;

import java.io.IOException;
import java.util.UUID;

import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Store;

public class VfsDirectFileStoreAccessor implements StoreAccessor
{
  private final Store               mStore;
  private final MailboxManager      mMailboxManager;
  private final PowerstoreProperties mPowerstoreProperties;
  private final FSProvider           mFsProvider;

  @Inject
  public VfsDirectFileStoreAccessor(@Assisted Store store, MailboxManager mailboxManager,
      PowerstoreProperties powerstoreProperties, FSProvider fsProvider)
  {
    mStore = store;
    mMailboxManager = mailboxManager;
    mPowerstoreProperties = powerstoreProperties;
    mFsProvider = fsProvider;
  }

  @Override
  public File getVfsFile(int mailboxId, int msgId, int revision)
  {
    return mFsProvider.getFile(buildPath(mailboxId, msgId, revision));
  }

  @Override
  public VfsMailboxBlob getMailboxBlob(int mailboxId, int itemId, int revision)
  {
    // The mailbox is looked up by id on each call, and the volume id is that of the wrapped store.
    return new VfsMailboxBlob(
        getVfsFile(mailboxId, itemId, revision),
        mMailboxManager.getMailboxById(mailboxId),
        mStore.getVolumeId(),
        itemId,
        revision
    );
  }


  @Override
  public Future<File, VfsError> copy(File src, int mailboxId, int itemId, int revision)
  {
    // The success handler completes the promise with the destination file instead of the copy's
    // WriteInfo.
    final Promise<File, VfsError> promise = new VfsPromise<>();
    final File destination = getVfsFile(mailboxId, itemId, revision);
    src.copy(destination)
        .addListener(new FutureFailureListener<File, WriteInfo, VfsError>(
            promise,
            new FutureFailureListener.FutureSuccessHandler<File, WriteInfo, VfsError>()
        {
          @Override
          public void handle(Promise<File, VfsError> promise, WriteInfo value)
          {
            promise.setSuccess(destination);
          }
        }));
    return promise;
  }

  @Override
  public VfsMailboxBlob link(Blob firstBlob, Mailbox mailbox, int itemId, int modContent)
      throws VfsError
  {
    // The file is resolved from the same mailbox, item and revision that the Store links. The
    // returned blob points at that file and is given the store's volume id.
    final File file = getVfsFile(mailbox.getId(), itemId, modContent);
    try
    {
      mStore.link(firstBlob, mailbox, itemId, modContent);
    } catch (IOException e)
    {
      throw new VfsError(e);
    }
    return new VfsMailboxBlob(file, mailbox, mStore.getVolumeId(), itemId, modContent);
  }


  @Override
  public boolean isLinkSupported()
  {
    return true;
  }

  @Override
  public Future<Boolean, VfsError> delete(Mailbox mailbox)
  {
    // The promise is already resolved, with the Store's answer or the wrapped IOException, when it
    // is returned.
    Promise<Boolean, VfsError> future = new VfsPromise<>();
    try
    {
      return future.setSuccess(mStore.delete(mailbox, null));
    } catch (IOException e)
    {
      return future.setFailure(new VfsError(e));
    }
  }

  @Override
  public Future<Boolean, VfsError> delete(int mailboxId, int itemId, int revision)
  {
    final Promise<Boolean, VfsError> promise = new VfsPromise<>();
    final File file = getVfsFile(mailboxId, itemId, revision);
    // Existence is checked first, so a missing file completes with false and no remove call is
    // made. An existing file is removed and the promise completes with true.
    file.exists()
        .addListener(new FutureFailureListener<Boolean, Boolean, VfsError>(
          promise, new FutureFailureListener.FutureSuccessHandler<Boolean, Boolean, VfsError>()
        {
          @Override
          public void handle(Promise<Boolean, VfsError> promise, Boolean value)
          {
            if(value == false)
            {
              promise.setSuccess(false);
            }
            else
            {
              file.remove()
                  .addListener(new FutureFailureListener<Boolean, Void, VfsError>(
                      promise,
                      new FutureFailureListener.FutureSuccessHandler<Boolean, Void, VfsError>()
                  {
                    @Override
                    public void handle(Promise<Boolean, VfsError> promise,
                        Void value)
                    {
                      promise.setSuccess(true);
                    }
                  }));
            }

          }
        }));
    return promise;
  }

  @Override
  public String getVolumeId()
  {
    return mStore.getVolumeId();
  }

  @Override
  public String getVolumeName()
  {
    return mStore.getVolumeName();
  }

  @Override
  public AbsolutePath buildPath(int mailboxId, int itemId, int revision)
  {
    String jalretiaBlobPath = mStore.getBlobPath(mailboxId, itemId, revision);
    // A blob path without a leading slash is made absolute. For example, mail/12/57 becomes
    // /mail/12/57.
    jalretiaBlobPath = jalretiaBlobPath.startsWith("/") ? jalretiaBlobPath : "/" + jalretiaBlobPath;
    return new AbsolutePath(
        jalretiaBlobPath
    );
  }

  @Override
  public AbsolutePath buildPath(int mailboxId)
  {
    return new AbsolutePath(mStore.getMailboxDirPath(mailboxId));
  }

  @Override
  public VolumeSpaceLeftAudit getVolumeSpaceLeftAudit(UUID operationId)
  {
    // Each call creates a new audit that checks the store root directory against the configured
    // space threshold.
    return new FileBlobVolumeSpaceLeftAudit(
        operationId,
        new java.io.File(mStore.getRootPath()),
        mPowerstoreProperties.getSpaceThreshold()
    );
  }

  @Override
  public String getRootPath()
  {
    return mStore.getRootPath();
  }

  @Override
  public boolean isCompressed()
  {
    return mStore.isCompressed();
  }

  @Override
  public long getCompressionThreshold()
  {
    return mStore.getCompressionThreshold();
  }

  @Override
  public StoreType getType()
  {
    // Always LOCAL, whatever Store is wrapped.
    return StoreType.LOCAL;
  }

  @Override
  public File getStatsFile()
  {
    // The stats file sits directly under the store root.
    return mFsProvider.getFile(
        new AbsolutePath(mStore.getRootPath()).addChild(ZEPowerstoreStatsImpl.FILENAME)
    );
  }

  @Override
  public long getSize() throws VfsError
  {
    // Blocks until the size of the whole root directory has been computed.
    return mFsProvider.getDirectory(new AbsolutePath(mStore.getRootPath())).size().syncAndGet();
  }

  @Override
  public ZxVFS getVfs()
  {
    // Each call builds a new blocking VFS rooted at the store root.
    return
        new BlockingFS(
            new AbsolutePath(mStore.getRootPath())
        );
  }
}
