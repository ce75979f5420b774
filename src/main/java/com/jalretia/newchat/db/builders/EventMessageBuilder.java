/*
 * Wraps a ResultSet of stored messages and turns SQL errors into ChatDbException, keeping the
 * SQLException as the cause. Call next() and check that it returned true before each build(),
 * which reads the current row.
 */
package com.jalretia.newchat.db.builders;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.DelayedEventMessage;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.exceptions.ChatDbException;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads EventMessage rows one at a time: next() moves to a row, build() makes its message.
 */
public class EventMessageBuilder
{
  private final ResultSet mResultSet;

  public EventMessageBuilder(ResultSet resultSet)
  {
    mResultSet = resultSet;
  }

  public boolean next() throws ChatDbException
  {
    try
    {
      // False once the cursor moves past the last row.
      return mResultSet.next();
    }
    catch (SQLException e)
    {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
  }

  public DelayedEventMessage build() throws ChatDbException
  {
    try
    {
      // Messages read back get an empty Target; their timestamp is set after construction from the
      // stored column.
      DelayedEventMessage message = new DelayedEventMessage(
        EventId.fromString(mResultSet.getString("eventId")),
        new SpecificAddress(mResultSet.getString("sender")),
        new Target(),
        mResultSet.getString("message")
      );
      message.setTimestamp(mResultSet.getLong("timestamp"));
      return message;
    }
    catch (SQLException e)
    {
      ChatDbException newEx = new ChatDbException(e.getMessage());
      newEx.initCause(e);
      throw newEx;
    }
  }
}
