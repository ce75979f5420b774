/*
 * Applies a status chosen on one session to the whole user. Accepted buddies receive it, masked as
 * OFFLINE when invisible, and the user's own sessions receive it unmasked. The stored last status
 * is what StatusProbeInterceptor later answers probes with.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.User;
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
import java.util.List;

/**
 * A session sets the user's status: it is kept as the last status and told to the accepted
 * buddies (invisible is told as offline) and to the user's other sessions.
 */
public class SetStatus implements ChatOperation
{
  private final SessionUUID mSessionUUID;
  private final Status      mStatus;

  public SetStatus(SessionUUID sessionUUID, Status status)
  {
    mSessionUUID = sessionUUID;
    mStatus = status;
  }

  /**
   * A subclass returning false announces a status without replacing the stored last status.
   */
  protected boolean shouldStoreAsLastStatus()
  {
    return true;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    Session session = sessionManager.getSessionById(mSessionUUID);
    User user = session.getUser();
    if (shouldStoreAsLastStatus())
    {
      user.setLastStatus(mStatus);
    }
    // Example: choosing invisible stores invisible, sends OFFLINE to every accepted buddy and
    // sends invisible to the user's own sessions, so those sessions show the real choice.
    Status visible = mStatus.isInvisible() ? new FixedStatus(Status.StatusType.OFFLINE) : mStatus;
    List<Event> events = new ArrayList<Event>();
    for (Relationship relationship : user.getRelationships())
    {
      if (relationship.isType(Relationship.RelationshipType.ACCEPTED))
      {
        events.add(new EventStatusChanged(session.getAddress(), new Target(relationship.getBuddyAddress()), visible));
      }
    }
    // The bare main address reaches all of the user's sessions. CommonSessionEventFilter drops the
    // session that set the status, because the event's sender is that session's resource address.
    events.add(new EventStatusChanged(session.getAddress(), new Target(session.getMainAddress()), mStatus));
    return events;
  }
}
