/*
 * Wraps a jingle event that is already built, so running the operation hands it back to the caller
 * as a one-element list. The session manager and provider are ignored.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventJingle;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Arrays;
import java.util.List;

public class SendJingle implements ChatOperation {

  private final EventJingle mJingle;

  public SendJingle( EventJingle iq ) {
    this.mJingle = iq;
  }

  @Override
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException {
    // The cast makes Arrays.asList yield a List<Event> rather than a List<EventJingle>, as exec's
    // return type requires.
    return Arrays.asList( (Event) this.mJingle );
  }
}
