/*
 * Exposes a VFS File as a Blob of one volume, turning each VfsError from the file into an
 * IOException. Size and digest are kept in fields that callers may preset or change through the
 * setters. Size is fetched from the file lazily when it is not known.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;
import java.io.InputStream;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Blob;
import org.openzal.zal.InternalOverrideFactory;
import org.openzal.zal.MailboxBlob;

/**
 * This allows to get a new Blob implementation based on VFS without any mailbox information.
 * If you need that, please use a {@link VfsMailboxBlob} that fully implements {@link MailboxBlob}.
 */
public class VfsBlob implements Blob
{
  private final File            mFile;
  @Nullable private       String  mDigest;
  private final           String  mVolumeId;
  /**
   * A value of zero or less means the size is not known yet.
   */
  private                 long    mSize;

  public VfsBlob(File file, String volumeId)
  {
    // Passing -1 and null leaves size and digest unknown, so the first getSize call asks the file.
    this(file, volumeId, -1, null);
  }

  public VfsBlob(File file, String volumeId, long size, @Nullable String digest)
  {
    mFile = file;
    mVolumeId = volumeId;
    mSize = size;
    mDigest = digest;
  }

  @Override
  public void renameTo(String newPath) throws IOException
  {
    try
    {
      // Only the last name component of newPath is passed to the file's rename, and the call waits
      // for it to finish.
      mFile.rename(new AbsolutePath(newPath).getName()).syncAndGet();
    } catch (VfsError vfsError)
    {
      throw vfsError.toIOException();
    }
  }

  @Override
  public String getKey()
  {
    return mFile.getPath().toString();
  }

  @Override
  public java.io.File getFile()
  {
    // Builds a java.io.File from the VFS path string only, with no file access.
    return new java.io.File(mFile.getPath().toString());
  }

  public File getVfsFile()
  {
    return mFile;
  }

  public <T> T toZimbra(Class<T> cls)
  {
    return cls.cast(InternalOverrideFactory.wrapBlob(this));
  }

  public String getDigest()
  {
    return mDigest;
  }

  public long getSize() throws IOException
  {
    // Zero also counts as unknown, so an empty file is queried again on every call.
    if (mSize <= 0)
    {
      try
      {
        mSize = mFile.size().syncAndGet();
      } catch (VfsError err)
      {
        throw err.toIOException();
      }
    }
    return mSize;
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    try
    {
      return mFile.openInputStreamWrapper();
    } catch (VfsError vfsError)
    {
      throw vfsError.toIOException();
    }
  }

  /**
   * A plain blob carries no mailbox data. VfsMailboxBlob overrides this method and toMailboxBlob.
   */
  public boolean hasMailboxInfo()
  {
    return false;
  }

  public MailboxBlob toMailboxBlob()
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public VfsBlob setDigest(String digest)
  {
    mDigest = digest;
    return this;
  }

  @Override
  public VfsBlob setSize(long size)
  {
    mSize = size;
    return this;
  }

  public String getVolumeId()
  {
    return mVolumeId;
  }
}
