/*
 * Declares the per-volume local blob cache as a service that reads, copies and deletes blobs by
 * mailbox, item and revision through a StoreAccessor. It also reports the cache's presence, write
 * permission, path and maximum size. ItemDescriptor names one cached blob by volume, mailbox, item
 * and revision, and its string form can be parsed back with fromString.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.switches.Service;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.VfsError;

import java.io.InputStream;

import org.openzal.zal.Blob;
import org.openzal.zal.Mailbox;

public interface LocalStoreCache extends Service
{
  public String DEFAULT_PATH = "/opt/zimbra/cache";

  Blob getBlob(StoreAccessor storeAccessor, int mboxId, int msgId, int revision) throws VfsError;

  Blob copy(StoreAccessor storeAccessor, Blob src, int mboxId, int msgId, int revision) throws VfsError;

  InputStream getContent(StoreAccessor storeAccessor, String digest, int mboxId, int msgId, int revision) throws VfsError;

  boolean delete(StoreAccessor storeAccessor, int mailboxId, int itemId, int revision) throws VfsError;

  boolean delete(StoreAccessor storeAccessor, Mailbox mailbox) throws VfsError;

  boolean exists() throws VfsError;

  boolean hasWritePermission() throws VfsError;

  AbsolutePath getPath();

  void setCacheMaxSize(long value);

  /**
   * Its identity is the volume, mailbox, item and revision; size and digest can change after
   * creation and are left out of equals and hashCode.
   */
  class ItemDescriptor {
    private final String mVolumeId;
    private final int mMboxId;
    private final int mItemId;
    private final int mRevision;
    private long mSize;
    private String mDigest;

    ItemDescriptor(String volumeId, int mboxId, int itemId, int revision)
    {
      mVolumeId = volumeId;
      mMboxId = mboxId;
      mItemId = itemId;
      mRevision = revision;
      // Size and digest start as 0 and an empty string until the setters fill them.
      mSize = 0;
      mDigest = "";

    }

    @Override
    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ItemDescriptor that = (ItemDescriptor) o;

      if (mMboxId != that.mMboxId) return false;
      if (mItemId != that.mItemId) return false;
      if (mRevision != that.mRevision) return false;
      // A null volume id is equal only to another null volume id, which matches hashCode treating
      // null as 0.
      return mVolumeId != null ? mVolumeId.equals(that.mVolumeId) : that.mVolumeId == null;

    }

    @Override
    public int hashCode()
    {
      int result = mVolumeId != null ? mVolumeId.hashCode() : 0;
      result = 31 * result + mMboxId;
      result = 31 * result + mItemId;
      result = 31 * result + mRevision;
      return result;
    }

    public String getDigest()
    {
      return mDigest;
    }

    public void setDigest(String mDigest)
    {
      this.mDigest = mDigest;
    }

    public long getSize()
    {
      return mSize;
    }

    public void setSize(long size)
    {
      this.mSize = size;
    }

    public String getVolumeId()
    {
      return mVolumeId;
    }

    public int getRevision()
    {
      return mRevision;
    }

    public int getMailboxId()
    {
      return mMboxId;
    }

    @Override
    public String toString()
    {
      StringBuilder sb = new StringBuilder();
      // Joins the four identity fields with '-', for example volume v1, mailbox 5, item 12,
      // revision 3 give v1-5-12-3, the same form fromString reads back.
      sb.append(mVolumeId).append("-").append(mMboxId).append("-").append(mItemId).append("-").append(mRevision);
      return sb.toString();
    }

    public static ItemDescriptor fromString(String string)
    {
      // Splitting must give exactly four parts, so a volume id that contains '-' is rejected here;
      // any part that is not a number makes Integer.valueOf throw NumberFormatException.
      String[] parts = string.split("-");
      if( parts.length != 4 )
        throw new RuntimeException( "Unexpected ItemDescriptor: " + string );
      return new ItemDescriptor(
          parts[0],
          Integer.valueOf(parts[1]),
          Integer.valueOf(parts[2]),
          Integer.valueOf(parts[3])
      );
    }


  }
}
