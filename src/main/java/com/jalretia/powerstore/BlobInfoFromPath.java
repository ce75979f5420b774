/*
 * Blob record parsed from a file path. It is never a revision. Equality and hashing use only the
 * volume id, mailbox, item and mod content, so the lazily computed size and digest never affect
 * set or map membership.
 */
package com.jalretia.powerstore;

public final class BlobInfoFromPath extends AbstractBlobInfo
{
  public BlobInfoFromPath(int mboxId, int itemId, int modContent, StoreAccessor store)
  {
    super(mboxId, itemId, modContent, false, store);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) return true;
    if (!(o instanceof BlobInfoFromPath)) return false;

    BlobInfoFromPath that = (BlobInfoFromPath) o;

    return mStore.getVolumeId().equals(that.mStore.getVolumeId()) && mItemId == that.mItemId && mMboxId == that.mMboxId && mModContent == that.mModContent;
  }

  @Override
  public int hashCode()
  {
    int result = mStore.getVolumeId().hashCode();
    result = 31 * result + mMboxId;
    result = 31 * result + mItemId;
    result = 31 * result + mModContent;
    return result;
  }
}
