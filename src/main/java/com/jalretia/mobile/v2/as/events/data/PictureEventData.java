/*
 * Pairs an optional search-store status with optional picture content. Both are fixed in the
 * constructor and returned unchanged by the getters.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.as.events.utils.SearchStore;

public class PictureEventData
{
  private final Optional<SearchStore.Status> mStatus;
  private final Optional<ContentProvider> mData;

  public PictureEventData( Optional<SearchStore.Status> status, Optional<ContentProvider> data )
  {
    mStatus = status;
    mData = data;
  }

  public Optional<SearchStore.Status> getStatus()
  {
    return mStatus;
  }

  public Optional<ContentProvider> getData()
  {
    return mData;
  }
}
