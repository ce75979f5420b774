/*
 * Immutable record of one stored blob: its mailbox, item, content revision, volume, size and
 * digest. getBlobPath resolves the file through the store accessor for the volume id on every
 * call, rather than keeping a path.
 */
package com.jalretia.op.backup;

import com.jalretia.lib.vfs.File;
import com.jalretia.powerstore.StoreAccessorProvider;

import org.openzal.zal.exceptions.ZimbraException;

public class BlobInfo {
  private final int mMboxId;
  private final int mItemId;
  private final long mSize;
  private final int mRevision;
  private final String mVolumeId;
  private final String mBlobDigest;

  public int getMboxId() {
    return mMboxId;
  }

  public int getItemId() {
    return mItemId;
  }

  public int getRevision() {
    return mRevision;
  }

  public String getVolumeId() {
    return mVolumeId;
  }

  public String getBlobDigest() {
    return mBlobDigest;
  }

  public long getSize() {
    return mSize;
  }

  public File getBlobPath(StoreAccessorProvider storeAccessorProvider)
    throws ZimbraException
  {
    return storeAccessorProvider.get(mVolumeId).getVfsFile(mMboxId, mItemId, mRevision);
  }

  /**
   * Argument order differs from field order: revision comes before volumeId and size after it, so
   * positional calls must follow this signature.
   */
  public BlobInfo(int mboxId, int itemId, int revision, String volumeId, long size, String blobDigest)
  {
    mMboxId = mboxId;
    mItemId = itemId;
    mSize = size;
    mRevision = revision;
    mVolumeId = volumeId;
    mBlobDigest = blobDigest;
  }
}
