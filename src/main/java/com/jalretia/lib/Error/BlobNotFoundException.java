/*
 * Reports a missing blob file, keeping the path, mailbox id and item id for callers through
 * getters while exposing only the path as the file detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraItemId;

public class BlobNotFoundException extends ZxError {
  private final String mFilePath;
  private final int mMailboxId;
  private final int mItemId;

  public BlobNotFoundException(String filePath, int mailboxId, int itemId) {
    super(ErrorCode.BLOB_NOT_FOUND);
    mFilePath = filePath;
    mMailboxId = mailboxId;
    mItemId = itemId;
    setDetail("file", filePath);
  }

  /**
   * Adds the item id as the id detail and returns this, so the call can be chained onto the
   * constructor.
   */
  public BlobNotFoundException setDetail(ZimbraItemId itemId) {
    setDetail("id", itemId.toString());
    return this;
  }

  public String getFilePath() {
    return mFilePath;
  }

  public int getMailboxId() {
    return mMailboxId;
  }

  public int getItemId() {
    return mItemId;
  }
}
