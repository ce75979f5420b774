/*
 * Coherency-check failure for PARENT_NOT_FOUND_IN_BACKUP that keeps the item and parent IDs for
 * the getters and records the parent ID, item ID and the item's account ID as details.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraItemId;

public class ParentNotFoundInBackupException extends CoherencyCheckException
{
  private final ZimbraItemId mItemId;
  private final ZimbraItemId mParentId;

  public ZimbraItemId getItemId()
  {
    return mItemId;
  }

  public ZimbraItemId getParentId()
  {
    return mParentId;
  }

  /**
   * itemId and parentId must not be null, because their values are read to fill the details.
   */
  public ParentNotFoundInBackupException(Throwable exception, ZimbraItemId itemId, ZimbraItemId parentId)
  {
    super(ErrorCode.PARENT_NOT_FOUND_IN_BACKUP);
    mItemId = itemId;
    mParentId = parentId;
    setDetail("parentId", parentId.getItemId());
    setDetail("id", itemId.getItemId());
    setDetail("account", itemId.getAccountId().getId());
  }
}
