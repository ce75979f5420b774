/*
 * Creates an AddCalendarAction for a client-side id. ActionFactoryWithSyncStateImpl passes its own
 * mailbox, sync state and operation context along with the parsed calendar data.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.engine.actions.AddCalendarAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public interface AddCalendarActionFactory
{
  AddCalendarAction create(Mailbox mailbox, SyncStateWritable syncState, String clientId, CalendarCommandData calendarCommandData, OperationContext operationContext);
}
