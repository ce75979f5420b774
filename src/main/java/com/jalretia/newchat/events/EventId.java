/*
 * A string id that compares by value, either random or taken from a string.
 */
package com.jalretia.newchat.events;

import java.util.UUID;

/**
 * Identifier of an event; the id of a stanza when the event answers one.
 */
public class EventId
{
  private final String mId;

  public EventId(String id)
  {
    mId = id;
  }

  public static EventId randomUUID()
  {
    // A random UUID in its standard textual form.
    return new EventId(UUID.randomUUID().toString());
  }

  public static EventId fromString(String id)
  {
    return new EventId(id);
  }

  @Override
  public boolean equals(Object o)
  {
    // Two ids are equal when their strings match, and hashCode uses the same string.
    return o instanceof EventId && ((EventId) o).mId.equals(mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }

  @Override
  public String toString()
  {
    return mId;
  }
}
