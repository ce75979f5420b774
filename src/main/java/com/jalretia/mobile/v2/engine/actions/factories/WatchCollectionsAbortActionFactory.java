/*
 * Declares the factory that builds a WatchCollectionsAbortAction for one account, one device and a
 * list of sync collections.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.engine.actions.WatchCollectionsAbortAction;

import java.util.List;

public interface WatchCollectionsAbortActionFactory
{
  WatchCollectionsAbortAction create(
    @Assisted(value = "accountId") String accountId,
    @Assisted(value = "deviceId") String deviceId,
    @Assisted(value = "syncCollection") List<SyncCollection> syncCollections
  );
}
