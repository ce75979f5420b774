/*
 * Adapts a StoreAccessor to the host's Store interface. Volume properties and paths are passed
 * straight through to the accessor. Every blob read, link and delete goes through LocalStoreCache,
 * which receives the accessor along with the mailbox, item and revision. The blobs handed back are
 * CachedMailboxBlob instances: their file, stream, digest and size come from the cache's local
 * Blob, while their key is the accessor's path for the item.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;
import org.openzal.zal.Store;

/**
 * Host Store over a StoreAccessor (an S3 volume): blobs are written and read through the local
 * store cache, so the host always works on local files.
 */
public class StoreAccessorWrapper implements Store
{
  private final LocalStoreCache mLocalStoreCache;
  private final StoreAccessor   mStoreAccessor;

  public StoreAccessorWrapper(LocalStoreCache localStoreCache, StoreAccessor storeAccessor)
  {
    mLocalStoreCache = localStoreCache;
    mStoreAccessor = storeAccessor;
  }

  public StoreAccessor toStoreAccessor()
  {
    return mStoreAccessor;
  }

  @Override
  public String getVolumeId()
  {
    return mStoreAccessor.getVolumeId();
  }

  @Override
  public String getVolumeName()
  {
    return mStoreAccessor.getVolumeName();
  }

  @Override
  public String getRootPath()
  {
    return mStoreAccessor.getRootPath();
  }

  @Override
  public boolean isCompressed()
  {
    return mStoreAccessor.isCompressed();
  }

  @Override
  public long getCompressionThreshold()
  {
    return mStoreAccessor.getCompressionThreshold();
  }

  /**
   * CachedMailboxBlob.getKey calls this same method, so a blob's key and the store's path for that
   * item always agree.
   */
  @Override
  public String getBlobPath(int mailboxId, int itemId, int revision)
  {
    return mStoreAccessor.buildPath(mailboxId, itemId, revision).toString();
  }

  @Override
  public String getMailboxDirPath(int mailboxId)
  {
    return mStoreAccessor.buildPath(mailboxId).toString();
  }

  /**
   * Existence is checked on the accessor's file first, so a missing item gives null instead of a
   * cache fetch. A VfsError from either call becomes an unchecked RuntimeException because this
   * interface method declares no checked exception.
   */
  @Nullable
  @Override
  public MailboxBlob getMailboxBlob(Mailbox mailbox, int itemId, int revision)
  {
    try
    {
      if (!mStoreAccessor.getVfsFile(mailbox.getId(), itemId, revision).exists().syncAndGet())
      {
        return null;
      }
      Blob blob = mLocalStoreCache.getBlob(mStoreAccessor, mailbox.getId(), itemId, revision);
      return new CachedMailboxBlob(blob, mailbox, itemId, revision);
    }
    catch (VfsError error)
    {
      throw new RuntimeException(error);
    }
  }

  /**
   * The cache copies the incoming blob into this store under the given mailbox, item and revision.
   * The returned blob wraps that copy, not the argument.
   */
  @Override
  public MailboxBlob link(Blob blob, Mailbox mailbox, int itemId, int revision) throws IOException
  {
    try
    {
      Blob cached = mLocalStoreCache.copy(mStoreAccessor, blob, mailbox.getId(), itemId, revision);
      return new CachedMailboxBlob(cached, mailbox, itemId, revision);
    }
    catch (VfsError error)
    {
      throw error.toIOException();
    }
  }

  /**
   * A null blobs argument deletes the whole mailbox through the cache in one call. Otherwise each
   * blob is deleted by item and revision. The &= keeps the loop going after a failure, so every
   * blob is tried. The result is true only when every deletion returned true, and an empty
   * iterable gives true.
   */
  @Override
  public boolean delete(Mailbox mailbox, @Nullable Iterable<MailboxBlob> blobs) throws IOException
  {
    try
    {
      if (blobs == null)
      {
        return mLocalStoreCache.delete(mStoreAccessor, mailbox);
      }
      boolean deleted = true;
      for (MailboxBlob blob : blobs)
      {
        deleted &= mLocalStoreCache.delete(mStoreAccessor, mailbox.getId(), blob.getItemId(), blob.getRevision());
      }
      return deleted;
    }
    catch (VfsError error)
    {
      throw error.toIOException();
    }
  }

  /**
   * The local cached copy of a blob of this store, with the mailbox item it belongs to.
   */
  private class CachedMailboxBlob implements MailboxBlob
  {
    @NotNull private final Blob    mBlob;
    @NotNull private final Mailbox mMailbox;
    private final int              mItemId;
    private final int              mRevision;

    CachedMailboxBlob(@NotNull Blob blob, @NotNull Mailbox mailbox, int itemId, int revision)
    {
      mBlob = blob;
      mMailbox = mailbox;
      mItemId = itemId;
      mRevision = revision;
    }

    @Override
    public Blob getLocalBlob()
    {
      return mBlob;
    }

    @Override
    public Mailbox getMailbox()
    {
      return mMailbox;
    }

    @Override
    public int getItemId()
    {
      return mItemId;
    }

    @Override
    public int getRevision()
    {
      return mRevision;
    }

    @Override
    public java.io.File getFile()
    {
      return mBlob.getFile();
    }

    /**
     * The key is built from the outer store's path for the item, not from the local cached file,
     * so it names the blob's place in the volume.
     */
    @Override
    public String getKey()
    {
      return getBlobPath(mMailbox.getId(), mItemId, mRevision);
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
      return mBlob.getInputStream();
    }

    @Override
    public String getDigest() throws IOException
    {
      return mBlob.getDigest();
    }

    @Override
    public long getSize() throws IOException
    {
      return mBlob.getSize();
    }

    /**
     * Writes through to the cached Blob and returns this so that calls can be chained.
     */
    @Override
    public CachedMailboxBlob setDigest(String digest)
    {
      mBlob.setDigest(digest);
      return this;
    }

    @Override
    public CachedMailboxBlob setSize(long size)
    {
      mBlob.setSize(size);
      return this;
    }

    @Override
    public void renameTo(String newPath) throws IOException
    {
      mBlob.renameTo(newPath);
    }

    @Override
    public String getVolumeId()
    {
      return StoreAccessorWrapper.this.getVolumeId();
    }

    @Override
    public boolean hasMailboxInfo()
    {
      return true;
    }

    @Override
    public MailboxBlob toMailboxBlob()
    {
      return this;
    }
  }
}
