/*
 * A chat action run against the session manager and user provider. It returns the events it
 * produces, or an empty list when it has queued them itself.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.List;

public interface ChatOperation {
  public List<Event> exec( SessionManager sessionManager, UserProvider userProvider ) throws ChatException, ChatDbException;
}
