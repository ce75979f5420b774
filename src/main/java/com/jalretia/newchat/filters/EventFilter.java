/*
 * Decides whether an event is filtered for one recipient, with the event, the specific address and
 * its session all given together.
 */
package com.jalretia.newchat.filters;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.session.Session;

public interface EventFilter {
    boolean isFiltered(final Event          event,
                       final SpecificAddress recipient,
                       final Session          session);
}
