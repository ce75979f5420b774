/*
 * Implements the local cache contract with no cache at all: every call goes straight to the
 * StoreAccessor and its files on the volume. Blobs are built from the accessor's file path and
 * volume id, and deletes and copies take their result through syncAndGet. Size limits, start and
 * stop do nothing, and the cache reports itself as present, writable and without a path of its
 * own.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.utils.FSProvider;

import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;
import org.openzal.zal.ZalBlob;

public class DirectFileStoreCache implements LocalStoreCache
{
  private final FSProvider mFsProvider;

  public DirectFileStoreCache(FSProvider fsProvider)
  {
    mFsProvider = fsProvider;
  }

  @Override
  public Blob getBlob(StoreAccessor storeAccessor, int mboxId, int msgId, int revision) throws VfsError
  {
    // Wraps the accessor's file for this mailbox, item and revision by its path string; the file
    // is not opened here.
    final File file = storeAccessor.getVfsFile(mboxId, msgId, revision);
    return new ZalBlob(new java.io.File(file.getPath().toString()), storeAccessor.getVolumeId());
  }

  @Override
  public Blob copy(StoreAccessor storeAccessor, Blob src, int mboxId, int msgId, int revision) throws VfsError
  {
    // Resolves the source blob's file through the provider, copies it with the accessor to the
    // target item and revision, and wraps the copied file's path with this accessor's volume id.
    return new ZalBlob(
        new java.io.File(
            storeAccessor.copy(mFsProvider.getFile(new AbsolutePath(src.getFile().getPath())), mboxId, msgId, revision)
                .syncAndGet().getPath().toString()), storeAccessor.getVolumeId()
    );
  }

  @Override
  public InputStream getContent(StoreAccessor storeAccessor, String digest, int mboxId, int msgId, int revision) throws VfsError
  {
    // The digest argument is not used; content is read by mailbox, item and revision only.
    return storeAccessor.getVfsFile(mboxId, msgId, revision).openInputStreamWrapper();
  }

  @Override
  public boolean delete(StoreAccessor storeAccessor, int mailboxId, int itemId, int revision) throws VfsError
  {
    return storeAccessor.delete(mailboxId, itemId, revision).syncAndGet();
  }

  @Override
  public boolean delete(StoreAccessor storeAccessor, Mailbox mailbox) throws VfsError
  {
    return storeAccessor.delete(mailbox).syncAndGet();
  }

  @Override
  public boolean exists() throws VfsError
  {
    return true;
  }

  @Override
  public boolean hasWritePermission() throws VfsError
  {
    return true;
  }

  @Override
  @Nullable
  public AbsolutePath getPath()
  {
    // Null because no cache directory exists, so callers must handle a null path as the Nullable
    // annotation states.
    return null;
  }

  @Override
  public void setCacheMaxSize(long value)
  {
    // Do nothing
  }

  @Override
  public void start() throws Service.ServiceStartException
  {
    // Do nothing
  }

  @Override
  public void stop()
  {
    // Do nothing
  }
}
