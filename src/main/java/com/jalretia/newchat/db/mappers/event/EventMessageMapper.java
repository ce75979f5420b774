/*
 * Stores, lists and deletes a user's pending chat messages. Each public method builds one
 * statement object for a user id and passes it to the inherited abstractFind or abstractExecute.
 * For a find, load turns the returned result set into DelayedEventMessage objects using
 * EventMessageBuilder, and get returns that collection.
 */
package com.jalretia.newchat.db.mappers.event;

import com.jalretia.newchat.db.DbHandler;
import com.jalretia.newchat.db.builders.EventMessageBuilder;
import com.jalretia.newchat.db.mappers.AbstractMapper;
import com.jalretia.newchat.db.mappers.BaseEventMapper;
import com.jalretia.newchat.db.sql.event.EventMessageDeleteAllStatement;
import com.jalretia.newchat.db.sql.event.EventMessageDeleteStatement;
import com.jalretia.newchat.db.sql.event.EventMessageInsertStatement;
import com.jalretia.newchat.db.sql.event.EventMessageSelectStatement;
import com.jalretia.newchat.events.DelayedEventMessage;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class EventMessageMapper extends AbstractMapper<Collection<DelayedEventMessage>>
    implements BaseEventMapper<DelayedEventMessage> {
  public EventMessageMapper(final DbHandler dbHandler) {
    super(dbHandler);
  }

  @Override
  public Collection<DelayedEventMessage> get(final int userId) throws ChatDbException {
    final EventMessageSelectStatement eventMessageSelectStatement =
        new EventMessageSelectStatement(userId);
    return abstractFind(eventMessageSelectStatement);
  }

  @Override
  public int insert(final int userId, final Event event) throws ChatDbException {
    // The unchecked cast means any Event that is not an EventMessage throws ClassCastException
    // before any statement is built or run.
    final EventMessage eventMessage = (EventMessage) event;
    final EventMessageInsertStatement eventMessageInsertStatement = new EventMessageInsertStatement(
        userId,
        eventMessage.getId(),
        eventMessage.getSender(),
        eventMessage.getTimestamp(),
        eventMessage.getMessage());
    return abstractExecute(eventMessageInsertStatement);
  }

  @Override
  public int delete(final int userId, final String eventId) throws ChatDbException {
    final EventMessageDeleteStatement eventMessageDeleteStatement = new EventMessageDeleteStatement(
        userId,
        eventId);
    return abstractExecute(eventMessageDeleteStatement);
  }

  @Override
  public int deleteAll(final int userId) throws ChatDbException {
    // Every message stored for this user id is targeted, unlike delete, which also narrows by
    // eventId.
    final EventMessageDeleteAllStatement eventMessageDelete = new EventMessageDeleteAllStatement(
        userId);
    return abstractExecute(eventMessageDelete);
  }

  @Override
  protected Collection<DelayedEventMessage> load(final ResultSet rs) throws ChatDbException {
    // The capacity of 16 is only a starting size, and the list grows past it.
    final Collection<DelayedEventMessage> messages = new ArrayList(16);
    final EventMessageBuilder eventMessageBuilder = new EventMessageBuilder(rs);
    // Each call to build produces one message, so the list keeps the order in which next()
    // advances. If next() is false at once, an empty list is returned, not null.
    while (eventMessageBuilder.next()) {
      final DelayedEventMessage eventMessage = eventMessageBuilder.build();
      messages.add(eventMessage);
    }
    return messages;
  }
}
