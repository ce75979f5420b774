/*
 * Blob record built from a mailbox database row. It carries a dumpster flag and an ordered list of
 * revision records. It also has source and destination blob slots, which start null and are filled
 * by callers through the setters.
 */
package com.jalretia.powerstore;

import java.util.LinkedList;

import org.openzal.zal.exceptions.ZimbraException;

public final class BlobInfoFromDb extends AbstractBlobInfo
{
  private final boolean mIsDumpster;
  private LinkedList<BlobInfoFromDb> mRevisions = new LinkedList<BlobInfoFromDb>();
  private VfsMailboxBlob mSrcBlob = null;
  private VfsMailboxBlob mDestBlob = null;

  public BlobInfoFromDb(int id, long size, int modContent, String digest, int mboxId, boolean isRevision, boolean isDumpster,  StoreAccessor store)
  {
    super(mboxId,id,modContent, isRevision,size,digest, store);
    mIsDumpster = isDumpster;
  }

  public VfsMailboxBlob getSourceBlob()
  {
    return mSrcBlob;
  }

  public void setSourceBlob(VfsMailboxBlob srcBlob)
  {
    mSrcBlob = srcBlob;
  }

  public VfsMailboxBlob getDestinationBlob()
  {
    return mDestBlob;
  }

  public void setDestinationBlob(VfsMailboxBlob destBlob)
  {
    mDestBlob = destBlob;
  }

  public void addRevision(BlobInfoFromDb revision)
  {
    mRevisions.add(revision);
  }

  public LinkedList<BlobInfoFromDb> getRevisions()
  {
    return mRevisions;
  }

  public boolean hasRevisions()
  {
    return mRevisions.size() > 0? true : false;
  }

  public VfsMailboxBlob getMailboxBlob() throws ZimbraException
  {
    return getMailboxBlob(mMboxId);
  }

  /**
   * Resolves this item and mod content under the given mailbox id instead of the record's own.
   */
  public VfsMailboxBlob getMailboxBlob(int mboxId) throws ZimbraException
  {
    return mStore.getMailboxBlob(mboxId, mItemId, mModContent);
  }

  public boolean isDumpster()
  {
    return mIsDumpster;
  }

  /**
   * The blob is expired when the item's saved sequence no longer equals this mod content. It is
   * also treated as expired when the item cannot be loaded for any reason.
   */
  public boolean isExpired()
  {
    try {
      return getMailItem().getSavedSequence() != mModContent;
    } catch (Exception e) {
      return true;
    }
  }
}
