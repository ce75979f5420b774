/*
 * Creates an AddContactAction. ActionFactoryWithSyncStateImpl fills rootFolder with the sync
 * state's folder id. Here the command data comes before clientId.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.AddContactAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface AddContactActionFactory
{
  AddContactAction create(Mailbox mailbox, SyncStateWritable syncState, ItemId rootFolder, ContactCommandData contactCommandData, String clientId, OperationContext operationContext);
}
