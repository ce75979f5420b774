/*
 * Registers a new session, replays the user's stored events into its queue, and returns one status
 * probe per accepted buddy. The probes are sent from this session's address.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.User;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventStatusProbe;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;

import java.util.ArrayList;
import java.util.List;

/**
 * A session joins: the messages kept for the user are queued on it, and the accepted buddies are
 * asked for their status.
 */
public class StartSession implements ChatOperation
{
  private final Session mSession;

  public StartSession(Session session)
  {
    mSession = session;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    // The session is added first so that it is among the user's sessions when the buddies' answers
    // come back to the user's bare address.
    sessionManager.addSession(mSession);
    User user = mSession.getUser();
    // Stored events are only queued here, not deleted. SendMessageAck deletes a message once it is
    // acknowledged, so until then every new session gets it again.
    for (Event event : user.getStoredEvents())
    {
      mSession.getEventQueue().queueEvent(event);
    }
    List<Event> events = new ArrayList<Event>();
    for (Relationship relationship : user.getRelationships())
    {
      if (relationship.isType(Relationship.RelationshipType.ACCEPTED))
      {
        events.add(new EventStatusProbe(mSession.getAddress(), new Target(relationship.getBuddyAddress())));
      }
    }
    return events;
  }
}
