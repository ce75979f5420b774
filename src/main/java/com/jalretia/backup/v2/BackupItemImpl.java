/*
 * Item backed by a Metadata object. Deletion answers come from its state list, following the same
 * rules as BackupAccountImpl.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class BackupItemImpl implements BackupItem
{
  private final ZimbraItemId mItemId;
  private final Metadata mMetadata;

  public BackupItemImpl(ZimbraId accountId, int itemId, Metadata metadata)
  {
    // The item id pairs the owning account with the numeric item id.
    mItemId = new ZimbraItemId(accountId, itemId);
    mMetadata = metadata;
  }

  public BackupItemImpl(ZimbraItemId itemId, Metadata metadata)
  {
    mItemId = itemId;
    mMetadata = metadata;
  }

  @Override
  public ZimbraItemId getId()
  {
    return mItemId;
  }

  @Override
  public Metadata getMetadata()
  {
    return mMetadata;
  }

  @Override
  public boolean isDeletedMostRecentInSelectedState()
    throws UnableToFindStateInDateError
  {
    MostRecentDateSelector dateSelector = new MostRecentDateSelector();
    // hasState guards the get(0), so an item with no selected state returns false rather than
    // failing.
    return dateSelector.hasState(mMetadata.getStates()) &&
      ( dateSelector.getStates(mMetadata.getStates()).get(0).isDeleted() );
  }

  @Override
  public boolean isItem()
  {
    return true;
  }

  @Override
  public boolean isDeleted()
  {
    for( MetadataState state: mMetadata.getStates() )
    {
      if ( state.isDeleted()  )
        return true;
    }
    // An item with no states is treated as deleted, the same as one with any deleted state.
    return mMetadata.getStates().isEmpty();
  }
}
