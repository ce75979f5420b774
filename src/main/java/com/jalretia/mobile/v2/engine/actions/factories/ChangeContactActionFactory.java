/*
 * Creates a ChangeContactAction for an existing item identified by ItemId. The mailbox, sync state
 * and operation context come from ActionFactoryWithSyncStateImpl's fields.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ChangeContactAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface ChangeContactActionFactory
{
  ChangeContactAction create(Mailbox mailbox, SyncStateWritable syncState, ItemId itemId, ContactCommandData contactCommandData, OperationContext operationContext);
}
