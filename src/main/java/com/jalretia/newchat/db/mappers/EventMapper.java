/*
 * Routes event storage to an EventMessageMapper built fresh on each call from the current handler.
 * Events that are not EventMessage are neither inserted nor deleted, and those calls return 0.
 * getAll returns only what the message mapper holds.
 */
package com.jalretia.newchat.db.mappers;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.newchat.db.DbHandlerProvider;
import com.jalretia.newchat.db.mappers.event.EventMessageMapper;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the events kept for a user; messages are the only kind that is stored.
 */
@Singleton
public class EventMapper
{
  private final DbHandlerProvider mDbHandlerProvider;

  @Inject
  public EventMapper(DbHandlerProvider dbHandlerProvider)
  {
    mDbHandlerProvider = dbHandlerProvider;
  }

  public List<Event> getAll(int userId) throws ChatDbException
  {
    return new ArrayList<Event>(messageMapper().get(userId));
  }

  public int insert(int userId, Event event) throws ChatDbException
  {
    if (!(event instanceof EventMessage))
    {
      return 0;
    }
    return messageMapper().insert(userId, event);
  }

  public int delete(int userId, EventId eventId, Class eventType) throws ChatDbException
  {
    // Checked against the class, not an instance: a subclass of EventMessage passes, and anything
    // else returns 0 without touching the database.
    if (!EventMessage.class.isAssignableFrom(eventType))
    {
      return 0;
    }
    return messageMapper().delete(userId, eventId.toString());
  }

  private EventMessageMapper messageMapper() throws ChatDbException
  {
    // Asking the provider on every call means each call uses whatever handler the provider gives
    // at that moment.
    return new EventMessageMapper(mDbHandlerProvider.provideHandler());
  }
}
