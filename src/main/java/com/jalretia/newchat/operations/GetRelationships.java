/*
 * Answers a buddy-list request to the asking session only. The list is queued straight on that
 * session's event queue, and no event is returned for dispatch.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventGetRelationships;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.session.SessionUUID;

import java.util.Collections;
import java.util.List;

/**
 * The buddy list of the user, queued on the session that asked.
 */
public class GetRelationships implements ChatOperation
{
  private final EventId     mEventId;
  private final SessionUUID mSessionUUID;

  public GetRelationships(EventId eventId, SessionUUID sessionUUID)
  {
    mEventId = eventId;
    mSessionUUID = sessionUUID;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    Session session = sessionManager.getSessionById(mSessionUUID);
    // An empty Target is enough because the event skips routing. It reaches only this session's
    // queue, not the user's other sessions.
    session.getEventQueue().queueEvent(
      new EventGetRelationships(mEventId, session.getAddress(), new Target(), session.getUser().getRelationships())
    );
    // Returning no events means nothing else is told of the request.
    return Collections.emptyList();
  }
}
