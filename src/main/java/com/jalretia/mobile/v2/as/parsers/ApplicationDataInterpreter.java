/*
 * Turns five kinds of item data, mail, calendar, task, note and contact, into a result of type T,
 * with one overload per kind; each overload also receives the action factory passed along with the
 * data.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.NoteCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

public interface ApplicationDataInterpreter<T>
{
    T interpret(MailCommandData aCommandData, ActionFactoryWithSyncState aActionFactory);
    T interpret(CalendarCommandData aCommandData, ActionFactoryWithSyncState aActionFactory);
    T interpret(TaskCommandData aCommandData, ActionFactoryWithSyncState aActionFactory);
    T interpret(NoteCommandData aCommandData, ActionFactoryWithSyncState aActionFactory);
    T interpret(ContactCommandData aCommandData, ActionFactoryWithSyncState aActionFactory);
}
