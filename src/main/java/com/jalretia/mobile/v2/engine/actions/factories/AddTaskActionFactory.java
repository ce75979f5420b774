/*
 * Creates an AddTaskAction. Unlike the calendar factories, it also takes an UpsertTagsAction,
 * which ActionFactoryWithSyncStateImpl passes from its own injected instance.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.actions.AddTaskAction;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface AddTaskActionFactory
{
  AddTaskAction create(Mailbox mailbox, SyncStateWritable syncState, String clientId, TaskCommandData calendarCommandData, OperationContext operationContext, UpsertTagsAction upsertTagsAction);
}
