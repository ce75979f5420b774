/*
 * Creates an ActionFactoryWithSyncState from the four per-request values. The parameter types and
 * order match the four @Assisted constructor parameters of ActionFactoryWithSyncStateImpl.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Mailbox;

public interface ActionFactoryWithSyncStateMaker
{
  ActionFactoryWithSyncState create(
      Context context,
      SyncStateWritable syncState,
      Mailbox mailbox,
      WindowSizeCounter windowSizeCounter
  );
}
