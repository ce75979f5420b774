/*
 * Factory contract for a CollectionsSyncAction over a device's folder list, supplying the partner
 * id, mailbox, operation context and sync-state store reader and writer.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.engine.actions.CollectionsSyncAction;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreReader;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateStoreWriter;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface CollectionsSyncActionFactory
{
  CollectionsSyncAction create(
    String partnerId,
    DeviceId deviceId,
    Mailbox mailbox,
    OperationContext operationContext,
    SyncStateStoreReader reader,
    SyncStateStoreWriter writer
  );

}
