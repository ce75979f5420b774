/*
 * Turns a ping request into an XMPP ping event that carries the request id and sender. It returns
 * the event to the caller as a one-element list rather than queuing it on any session.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventXmppPing;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Arrays;
import java.util.List;

public class XmppPing implements ChatOperation {

  private final EventId        mEventId;
  private final SpecificAddress mSender;

  public XmppPing( EventId eventId, SpecificAddress sender ) {
    this.mEventId = eventId;
    this.mSender = sender;
  }

  @Override
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException {
    // The cast to Event makes the list a List<Event>, as exec's return type requires.
    return Arrays.asList( (Event) new EventXmppPing( this.mEventId, mSender ) );
  }

}
