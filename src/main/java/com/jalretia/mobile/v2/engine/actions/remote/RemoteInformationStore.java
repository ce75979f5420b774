/*
 * Holds action factories with their sync state in a single shared cache keyed by transaction UUID,
 * so a later request carrying the same id can retrieve what an earlier one stored; put, getByUuid
 * and clear all parse the string id into a UUID first.
 */
package com.jalretia.mobile.v2.engine.actions.remote;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;
import com.jalretia.utils.ExpiringCacheMap;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

@Singleton
public class RemoteInformationStore
{
  /**
   * 5 * 60 * 1000 = 300,000, the expiry handed to the cache factory when the store is built.
   */
  private static final long FIVE_MINUTES               = 5 * 60 * 1000;
  private final  ExpiringCacheMap<UUID,ActionFactoryWithSyncState> mExpiringCacheMap;

  @Inject
  public RemoteInformationStore(
    final ExpiringCacheMapFactory cacheMapFactory
  )
  {
    mExpiringCacheMap = cacheMapFactory.create(FIVE_MINUTES);
  }

  @Nullable
  public ActionFactoryWithSyncState getByUuid(final String transactionUuid)
  {
    return mExpiringCacheMap.get(UUID.fromString(transactionUuid));
  }

  public void put(final String transactionUuid , final ActionFactoryWithSyncState actionFactoryWithSyncState)
  {
    mExpiringCacheMap.put(UUID.fromString(transactionUuid) , actionFactoryWithSyncState);
  }

  public void clear(final String transactionUuid)
  {
    mExpiringCacheMap.delete(UUID.fromString(transactionUuid));
  }
}
