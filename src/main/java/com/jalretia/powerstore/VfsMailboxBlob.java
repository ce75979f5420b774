/*
 * A VFS blob that also carries a mailbox, an item id and a revision. Digest, size, stream, rename
 * and java.io.File calls are sent to an inner VfsBlob. setDigest and setSize also update that
 * inner blob, so later getters see the new values. The superclass is built on the same file, so
 * the inherited getVfsFile returns that file.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.vfs.File;

import java.io.IOException;
import java.io.InputStream;

import org.openzal.zal.InternalOverrideFactory;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxBlob;

public class VfsMailboxBlob extends VfsBlob implements MailboxBlob
{
  private final File    mFile;
  private final Mailbox mMailbox;
  private final String  mVolumeId;
  private final int     mRevision;
  private final int     mItemId;
  private final VfsBlob mBlob;

  /**
   * The given blob itself becomes the delegate, so a size or digest already set on it stays
   * visible through this object.
   */
  public VfsMailboxBlob(VfsBlob blob, Mailbox mailbox, String volumeId, int itemId, int revision)
  {
    super(blob.getVfsFile(), volumeId);
    mFile = blob.getVfsFile();
    mMailbox = mailbox;
    mVolumeId = volumeId;
    mRevision = revision;
    mItemId = itemId;
    mBlob = blob;
  }

  /**
   * Creates a fresh delegate with unknown size and digest, so the first getSize reads the file.
   */
  public VfsMailboxBlob(File file, Mailbox mailbox, String volumeId, int itemId, int revision)
  {
    super(file, volumeId);

    mFile = file;
    mMailbox = mailbox;
    mVolumeId = volumeId;
    mRevision = revision;
    mItemId = itemId;
    mBlob = new VfsBlob(file, volumeId);
  }

  @Override
  public String getDigest()
  {
    return mBlob.getDigest();
  }

  @Override
  public long getSize() throws IOException
  {
    return mBlob.getSize();
  }

  @Override
  public InputStream getInputStream() throws IOException
  {
    return mBlob.getInputStream();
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

  @Override
  public String getVolumeId()
  {
    return mVolumeId;
  }

  @Override
  public VfsBlob getLocalBlob()
  {
    // Returns this object, not the inner blob, so the mailbox, item and revision stay attached.
    return this;
  }

  @Override
  public Mailbox getMailbox()
  {
    return mMailbox;
  }

  @Override
  public int getRevision()
  {
    return mRevision;
  }

  @Override
  public int getItemId()
  {
    return mItemId;
  }

  @Override
  public void renameTo(String newPath) throws IOException
  {
    mBlob.renameTo(newPath);
  }

  @Override
  public String getKey()
  {
    return mFile.getPath().toString();
  }

  @Override
  public java.io.File getFile()
  {
    return mBlob.getFile();
  }

  @Override
  public <T> T toZimbra(Class<T> cls)
  {
    // Wraps the blob as a mailbox blob, where the inherited version wraps it as a plain blob.
    return cls.cast(InternalOverrideFactory.wrapMailboxBlob(this));
  }

  @Override
  public VfsMailboxBlob setDigest(String digest)
  {
    mBlob.setDigest(digest);
    return this;
  }

  @Override
  public VfsMailboxBlob setSize(long size)
  {
    mBlob.setSize(size);
    return this;
  }

}
