/*
 * Creates the iOS calendar change action. Its signature matches ChangeCalendarActionFactory, so
 * ActionFactoryWithSyncStateImpl can choose either one with identical arguments.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ChangeCalendarActioniOS;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface ChangeCalendarActioniOSFactory
{
  ChangeCalendarActioniOS create(Mailbox mailbox, SyncStateWritable syncState, ItemId itemId, CalendarCommandData calendarCommandData, OperationContext operationContext);
}
