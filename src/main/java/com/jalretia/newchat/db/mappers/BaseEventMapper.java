/*
 * Per-user storage of one event kind, keyed by the user's row id; delete names an event by the
 * string form of its id.
 */
package com.jalretia.newchat.db.mappers;

import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.util.Collection;

/**
 * Stores the events of one kind kept for a user.
 */
public interface BaseEventMapper<E extends Event>
{
  Collection<E> get(int userId) throws ChatDbException;

  int insert(int userId, Event event) throws ChatDbException;

  int delete(int userId, String eventId) throws ChatDbException;

  int deleteAll(int userId) throws ChatDbException;
}
