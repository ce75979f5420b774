/*
 * Removes a session and, only when the user has no session left, builds one OFFLINE status event
 * for each accepted buddy. A user still logged in elsewhere stays online to buddies.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventStatusChanged;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.status.FixedStatus;
import com.jalretia.newchat.status.Status;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A session leaves; when it was the user's last one, the accepted buddies see the user offline.
 */
public class CloseSession implements ChatOperation
{
  private final SessionUUID mSessionUUID;

  public CloseSession(SessionUUID sessionUUID)
  {
    mSessionUUID = sessionUUID;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    Session session = sessionManager.removeSession(mSessionUUID);
    // When removeSession gives null, nothing is announced. For example, a user with a web and a
    // phone session closes the phone: one session remains, so no event is sent. Closing the web
    // session after that leaves none, and the buddies get OFFLINE.
    if (session == null || !sessionManager.getUserSessions(session.getMainAddress()).isEmpty())
    {
      return Collections.emptyList();
    }
    List<Event> events = new ArrayList<Event>();
    for (Relationship relationship : session.getUser().getRelationships())
    {
      if (relationship.isType(Relationship.RelationshipType.ACCEPTED))
      {
        // The session is already removed, but its own address is still used as the sender of the
        // OFFLINE events.
        events.add(new EventStatusChanged(session.getAddress(), new Target(relationship.getBuddyAddress()), new FixedStatus(Status.StatusType.OFFLINE)));
      }
    }
    return events;
  }
}
