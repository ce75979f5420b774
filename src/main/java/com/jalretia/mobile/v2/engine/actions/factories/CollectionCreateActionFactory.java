/*
 * Factory contract for a CollectionCreateAction, taking the mailbox, operation context, device and
 * the request's sync key, parent, type and display name.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.engine.actions.CollectionCreateAction;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface CollectionCreateActionFactory
{
  CollectionCreateAction create(
    Mailbox mailbox,
    OperationContext operationContext,
    DeviceId deviceId,
    @Assisted("syncStateKey") String syncKey,
    @Assisted("parentId") String parentId,
    int type,
    @Assisted("displayName") String displayName
  );
}
