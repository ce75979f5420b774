/*
 * Declares how a sync-state action factory is built from the request context, sync state key,
 * window size counter, the last hierarchy update time as a long, account, locale and supported
 * sync types.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateKey;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Account;

public interface RemoteActionFactoryWithSyncStateMaker
{
  ActionFactoryWithSyncState create(
    Context context,
    SyncStateKey syncStateKey,
    WindowSizeCounter windowSizeCounter,
    long lastTimeSyncHierarchyUpdated,
    Account account,
    String locale,
    SupportedSync syncTypes
  );
}
