/*
 * Factory contract for the CollectionSyncAction of a single folder, combining the mailbox,
 * operation context, a WindowSizeCounter, writable sync state and the request Context.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.CollectionSyncAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface CollectionSyncActionFactory
{
  CollectionSyncAction create(
    Mailbox mailbox,
    OperationContext operationContext,
    ItemId folderId,
    WindowSizeCounter windowSizeCounter,
    SyncStateWritable syncState,
    Context requestContext
  );
}
