/*
 * Builds a statuses event from the status list of the user who owns the session with a given id,
 * addressed with the stored sender. It queues the event on that session's queue instead of
 * returning it.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventStatuses;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.Session;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.session.SessionUUID;

import java.util.Collections;
import java.util.List;

public class GetStatuses implements ChatOperation {

  private final SpecificAddress mSender;
  private final SessionUUID     mSessionUUID;

  public GetStatuses( SpecificAddress sender, SessionUUID sessionUUID ) {
    this.mSender = sender;
    this.mSessionUUID = sessionUUID;
  }

  @Override
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException {
    Event event;

    Session session = sessionManager.getSessionById( this.mSessionUUID );
    User user = session.getUser();
    // The status list is read when the operation runs, so it reflects the user's statuses at exec
    // time, not at construction.
    event = new EventStatuses( mSender, user.getStatusList() );
    session.getEventQueue().queueEvent( event );

    // The event has already gone to the session's queue, so the caller gets an empty list.
    return Collections.emptyList();
  }
}
