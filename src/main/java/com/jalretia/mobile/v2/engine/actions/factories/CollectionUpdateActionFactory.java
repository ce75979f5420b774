/*
 * Factory contract for a CollectionUpdateAction that renames or moves a folder, given mailbox,
 * operation context, device, sync key, new parent and the folder's ItemId.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.CollectionUpdateAction;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface CollectionUpdateActionFactory
{
  /**
   * syncKey and parentId are named so they stay separate from the unnamed displayName String;
   * serverId is named too, though it is the only ItemId.
   */
  CollectionUpdateAction create(
    Mailbox mailbox,
    OperationContext operationContext,
    DeviceId deviceId,
    @Assisted("syncStateKey") String syncKey,
    @Assisted("parentId") String parentId,
    @Assisted("serverId") ItemId serverId,
    String displayName
  );
}
