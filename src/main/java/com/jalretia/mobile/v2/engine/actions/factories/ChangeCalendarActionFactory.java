/*
 * Creates the ChangeCalendarAction that ActionFactoryWithSyncStateImpl uses whenever the context
 * does not report an iOS client, identifying the existing item by ItemId.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ChangeCalendarAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface ChangeCalendarActionFactory
{
  ChangeCalendarAction create(Mailbox mailbox, SyncStateWritable syncState, ItemId itemId, CalendarCommandData calendarCommandData, OperationContext operationContext);
}
