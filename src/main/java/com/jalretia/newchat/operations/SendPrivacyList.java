/*
 * Queues a privacy-list event carrying the given event id on the XMPP session supplied at
 * construction. That session is not looked up through the session manager.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventGetPrivacy;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.xmpp.XmppSession;

import java.util.Collections;
import java.util.List;

public class SendPrivacyList implements ChatOperation {

  private final XmppSession mSession;
  private final EventId     mEventId;

  public SendPrivacyList( XmppSession session, EventId eventId ) {
    this.mSession = session;
    this.mEventId = eventId;
  }

  @Override
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException {
    // The session's queue delivers the event, so the returned list is empty and the manager and
    // provider arguments go unused.
    mSession.getEventQueue().queueEvent( new EventGetPrivacy( this.mEventId ) );
    return Collections.emptyList();
  }

}
