/*
 * Account backed by a Metadata object whose state list answers both deletion questions.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import org.openzal.zal.ZimbraId;

public class BackupAccountImpl implements BackupAccount
{
  private final ZimbraId mAccountId;
  private final Metadata mMetadata;

  public BackupAccountImpl(String accountId, Metadata metadata)
  {
    mMetadata = metadata;
    mAccountId = new ZimbraId(accountId);
  }

  public BackupAccountImpl(ZimbraId accountId, Metadata metadata)
  {
    mAccountId = accountId;
    mMetadata = metadata;
  }

  @Override
  public ZimbraId getId()
  {
    return mAccountId;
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
    final MostRecentDateSelector mostRecentDateSelector = new MostRecentDateSelector();
    // Short-circuits, so an account without a most recent state returns false instead of reading
    // element 0 of an empty selection.
    return mMetadata.hasStateOn(mostRecentDateSelector) &&
      ( mostRecentDateSelector.getStates(mMetadata.getStates()).get(0).isDeleted() );
  }

  @Override
  public boolean isItem()
  {
    return false;
  }

  @Override
  public boolean isDeleted()
  {
    // Any deleted state counts, even an old one followed by live states.
    for(MetadataState state: mMetadata.getStates())
    {
      if ( state.isDeleted()  ) {
        return true;
      }
    }
    // No states at all also counts as deleted. For example, an empty list returns true, while a
    // single non-deleted state returns false.
    return mMetadata.getStates().isEmpty();
  }
}
