/*
 * Answers a status probe on behalf of the owner, checking three things in order and stopping
 * silently at the first that fails. The owner must have sessions here, the asker must be an
 * accepted buddy, and the last stored status must be shown. The answer is an EventStatusChanged
 * dispatched through the given EventManager.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventStatusChanged;
import com.jalretia.newchat.events.EventStatusProbe;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.status.Status;
import org.openzal.zal.exceptions.ZimbraException;

import java.util.List;

/**
 * The owner, if online and an accepted buddy of the asker, answers with its status (an invisible
 * user answers nothing).
 */
public class StatusProbeInterceptor implements EventInterceptor
{
  private final UserProvider     mUserProvider;
  private final SessionManager   mSessionManager;
  private final EventStatusProbe mEvent;

  public StatusProbeInterceptor(UserProvider userProvider, SessionManager sessionManager, EventStatusProbe event)
  {
    mUserProvider = userProvider;
    mSessionManager = sessionManager;
    mEvent = event;
  }

  @Override
  public void intercept(EventManager eventManager, SpecificAddress owner) throws ChatException, ChatDbException, ZimbraException
  {
    // Sessions are checked first, so an owner with none is skipped before the user is loaded.
    List<Session> sessions = mSessionManager.getUserSessions(owner);
    if (sessions.isEmpty())
    {
      return;
    }
    User user = mUserProvider.getUser(owner);
    Relationship relationship = user.getRelationship(mEvent.getSender());
    // Any relationship type but ACCEPTED gets no answer, the same as having no relationship at
    // all.
    if (relationship == null || !relationship.isType(Relationship.RelationshipType.ACCEPTED))
    {
      return;
    }
    Status status = user.getLastStatus();
    if (status.isInvisible() || status.isOffline())
    {
      return;
    }
    // The answer's sender is the first session's address, so it carries a resource. Its target is
    // the asker's bare address, which reaches every session of the asker.
    eventManager.dispatchEvent(new EventStatusChanged(sessions.get(0).getAddress(), new Target(mEvent.getSender().withoutSession()), status));
  }
}
