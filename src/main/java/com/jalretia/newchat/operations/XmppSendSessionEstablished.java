/*
 * Builds a session-established event from the given event id and the domain of the XMPP session
 * passed in. It queues the event on that session's own queue, and the caller receives an empty
 * list.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventXmppSessionEstablished;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.xmpp.XmppSession;

import java.util.Collections;
import java.util.List;

public class XmppSendSessionEstablished implements ChatOperation {

  private EventId     mEventId;
  private XmppSession mSession;

  public XmppSendSessionEstablished( EventId eventId, XmppSession session ) {
    mEventId = eventId;
    mSession = session;
  }

  @Override
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException {
    // The domain is read when exec runs, not at construction, so it reflects the session's state
    // at that time.
    String domain = mSession.getDomain();
    Event event = new EventXmppSessionEstablished( mEventId, domain );
    mSession.getEventQueue().queueEvent( event );
    return Collections.emptyList();
  }
}
