package com.jalretia.newchat.session;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.filters.EventFilter;

/**
 * For every kind of session: an event sent to one resource reaches only the session of that
 * resource, and a session does not get back what it sent itself.
 */
public class CommonSessionEventFilter implements EventFilter
{
  @Override
  public boolean isFiltered(Event event, SpecificAddress recipient, Session session)
  {
    if (recipient.hasResource() && !recipient.equals(session.getAddress()))
    {
      return true;
    }
    return event.getSender().hasResource() && event.getSender().equals(session.getAddress());
  }
}
