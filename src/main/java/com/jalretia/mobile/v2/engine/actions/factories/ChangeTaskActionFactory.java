/*
 * Creates a ChangeTaskAction for an existing ItemId from parsed TaskCommandData. Like
 * AddTaskActionFactory, it also takes the UpsertTagsAction shared by
 * ActionFactoryWithSyncStateImpl.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ChangeTaskAction;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface ChangeTaskActionFactory
{
  ChangeTaskAction create(Mailbox mailbox, SyncStateWritable syncState, ItemId itemId, TaskCommandData calendarCommandData, OperationContext operationContext, UpsertTagsAction upsertTagsAction);
}
