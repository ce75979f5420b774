/*
 * Identifies a single blob by mailbox id, item id, mod content and the store that holds it. Size
 * and digest can be supplied or computed on demand. When the digest is missing, getSize or
 * getDigest reads the blob file once through the VFS. The digest is SHA-256 on Zimbra 8 or later
 * and SHA-1 otherwise. Both the file path and the VFS file are resolved from the three ids through
 * the store accessor.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.UnableToCalculateSizeAndDigestForItemError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEBlobDigest;
import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.StoreVolume;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public abstract class AbstractBlobInfo
{
  protected final int mMboxId;
  protected final int mItemId;
  protected final int mModContent;
  protected final Boolean mIsRevision;
  protected String mDigest = null;
  protected long mSize;
  protected final StoreAccessor mStore;

  public AbstractBlobInfo(int mboxId, int itemId, int modContent, boolean isRevision, StoreAccessor store)
  {
    this(mboxId,itemId,modContent,isRevision,0,null, store);
  }

  public AbstractBlobInfo(int mboxId, int itemId, int modContent, boolean isRevision, long size, String digest, StoreAccessor store)
  {
    mMboxId = mboxId;
    mItemId = itemId;
    mModContent = modContent;
    mIsRevision = isRevision;
    mDigest = digest;
    mSize = size;
    mStore = store;
  }

  public String getVolumeId()
  {
    return mStore.getVolumeId();
  }

  public StoreVolume getVolume() throws ZimbraException
  {
    // The store's volume id string is parsed as a short, so a non-numeric id throws
    // NumberFormatException.
    return StoreVolume.getById(Short.parseShort(mStore.getVolumeId()));
  }

  public int getMailboxId()
  {
    return mMboxId;
  }

  public int getItemId()
  {
    return mItemId;
  }

  public Item getMailItem() throws ZimbraException
  {
    Mailbox mbox = getMailbox();
    return mbox.getItemById(mbox.newOperationContext(), mItemId, (byte) -1);
  }

  public int getModContent()
  {
    return mModContent;
  }

  public String getUniqueKey()
  {
    // The two numbers are joined with a separator, e.g. item 12 with mod content 3 gives "12_3".
    return new StringBuilder().append(getItemId()).append('_').append(getModContent()).toString();
  }

  public boolean isRevision()
  {
    return mIsRevision;
  }

  public String getBlobPath() throws ZimbraException
  {
    return mStore.buildPath(mMboxId, mItemId, mModContent).toString();
  }

  /**
   * A VfsError while checking is reported as a missing file rather than propagated.
   */
  public boolean doBlobFileExist()
  {
    try {
      return mStore.getVfsFile(mMboxId, mItemId, mModContent).exists().syncAndGet();
    } catch (VfsError vfsError) {
      return false;
    }
  }

  /**
   * A missing digest triggers a recalculation that also overwrites the size, so a size set without
   * a digest is replaced by the size read from the file.
   */
  public long getSize() throws ZxError
  {
    if(!hasDigest())
    {
      calulateSizeAndDigest();
    }

    return mSize;
  }

  public void setSize(long size)
  {
    mSize = size;
  }

  public Mailbox getMailbox() throws ZimbraException
  {
    return Mailbox.getById(getMailboxId());
  }

  public String getDigest() throws ZxError
  {
    if(!hasDigest())
    {
      calulateSizeAndDigest();
    }

    return mDigest;
  }

  public void setDigest(String digest)
  {
    mDigest = digest;
  }


  public boolean hasDigest()
  {
    return mDigest != null? true : false;
  }

  /**
   * If the file does not exist, size 0 and an empty digest are stored. The digest is then
   * non-null, so hasDigest() is true and the file is not checked again. A read failure is wrapped
   * in UnableToCalculateSizeAndDigestForItemError with the original cause.
   */
  private void calulateSizeAndDigest() throws ZxError
  {
    ZEBlobDigest calcDigest = new ZEBlobDigest();
    String digest = "";
    long size = 0;

    if (doBlobFileExist())
    {
      try
      {
        File file = mStore.getVfsFile(mMboxId, mItemId, mModContent);
        size = calcDigest.calculate(file.openInputStreamWrapper());
      }
      catch (Exception e)
      {
        ZxError newEx = new UnableToCalculateSizeAndDigestForItemError(mItemId,mModContent,mStore.getVolumeId(), mMboxId);
        newEx.initCause(e);
        throw newEx;
      }

      if(ZimbraVersion.current.isAtLeast(8))
      {
        digest = calcDigest.getDigestSHA256();
      }
      else
      {
        digest = calcDigest.getDigestSHA1();
      }
    }

    setSize(size);
    setDigest(digest);
  }

  /**
   * The lookups run in order, and the first failure leaves the remaining fields at their
   * placeholders. For example, if getSize throws, the path is filled but the size stays 0 and the
   * digest stays Unknown.
   */
  @Override
  public String toString()
  {
    String filePath = "Undefined";
    Long size = 0L;
    String digest = "Unknown";

    try {
      filePath = getBlobPath();
      size = getSize();
      digest = getDigest();
    }
    catch(Exception ex){}

    return "Mailbox id: " + mMboxId +
            " - Item id: " + mItemId +
            " - Revision: " + mModContent +
            " - Blob path: " + filePath +
            " - Size: " + size +
            " - Digest: " + digest;
  }
}
