/*
 * Injectable event filter that marks an event as filtered whenever the Jingle interpreter accepts
 * it; the target address and the session are ignored.
 */
package com.jalretia.newchat.xmpp;

import com.google.inject.Inject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.filters.EventFilter;
import com.jalretia.newchat.session.Session;

public class XmppEventFilter implements EventFilter {
  private final JingleEventsInterpreterFilter mJingleEventsFilter;

  @Inject
  public XmppEventFilter(final JingleEventsInterpreterFilter mJingleEventsFilter) {
    this.mJingleEventsFilter = mJingleEventsFilter;
  }

  @Override
  public boolean isFiltered(final Event event, final SpecificAddress target, Session session) {
    // The interpreter's boolean result is returned directly as the filter decision.
    return event.interpret(mJingleEventsFilter);
  }
}
