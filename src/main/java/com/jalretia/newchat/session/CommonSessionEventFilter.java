/*
 * Decides, for one recipient address and one session, whether an event is dropped; true means
 * filtered.
 */
package com.jalretia.newchat.session;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.filters.EventFilter;

/**
 * For every kind of session: an event sent to one resource reaches only the session of that
 * resource (the sending session included), and otherwise a session does not get back what it sent itself.
 */
public class CommonSessionEventFilter implements EventFilter
{
  @Override
  public boolean isFiltered(Event event, SpecificAddress recipient, Session session)
  {
    if (recipient.hasResource())
    {
      // Example: recipient a@x/phone with sessions a@x/phone and a@x/web means only the phone
      // session gets the event.
      return !recipient.equals(session.getAddress());
    }
    // Example: a@x/web sends to bare a@x, so web is filtered and phone receives it. A sender with
    // no resource filters no one.
    return event.getSender().hasResource() && event.getSender().equals(session.getAddress());
  }
}
