/*
 * Factory contract for a CollectionDeleteAction, built from the mailbox, operation context,
 * device, sync key and the id of the collection to remove.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.engine.actions.CollectionDeleteAction;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface CollectionDeleteActionFactory {
  CollectionDeleteAction create(
    Mailbox mailbox,
    OperationContext operationContext,
    DeviceId deviceId,
    @Assisted("syncStateKey") String syncKey,
    @Assisted("collectionId") String collectionId
  );
}
