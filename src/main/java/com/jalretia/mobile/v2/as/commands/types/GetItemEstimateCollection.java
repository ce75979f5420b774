/*
 * Holds one Collection of a GetItemEstimate request. The sync key and collection id are plain
 * Strings that are always present. The sync options, conversation mode and filter type are
 * Optionals, because a collection may leave any of them out.
 */
package com.jalretia.mobile.v2.as.commands.types;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.FilterType;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

/**
 * One Collection of a GetItemEstimate request.
 */
public class GetItemEstimateCollection
{
  /**
   * The sync key and collection id are the two parts every collection is expected to carry.
   */
  private final String                mSyncKey;
  private final String                mCollectionId;
  /**
   * Each of these three is absent when the request left it out.
   */
  private final Optional<SyncOptions> mSyncOptions;
  private final Optional<Boolean>     mConversationMode;
  private final Optional<FilterType>  mFilterType;

  public GetItemEstimateCollection(
    String syncKey,
    String collectionId,
    Optional<SyncOptions> syncOptions,
    Optional<Boolean> conversationMode,
    Optional<FilterType> filterType
  )
  {
    mSyncKey = syncKey;
    mCollectionId = collectionId;
    mSyncOptions = syncOptions;
    mConversationMode = conversationMode;
    mFilterType = filterType;
  }

  public String getSyncKey()
  {
    return mSyncKey;
  }

  public String getCollectionId()
  {
    return mCollectionId;
  }

  public Optional<SyncOptions> getSyncOptions()
  {
    return mSyncOptions;
  }
}
