/*
 * Declares what the chat code needs from a logged-in session: its identity, owner, queue,
 * addresses, filtering and closing.
 */
package com.jalretia.newchat.session;

import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventQueue;

/**
 * One place a user is logged in from. Events for it wait in its queue.
 */
public interface Session
{
  /**
   * The key that SessionManager's getSessionById and removeSession look sessions up by.
   */
  SessionUUID getId();

  User getUser();

  EventQueue getEventQueue();

  /**
   * The account address of the user.
   */
  SpecificAddress getMainAddress();

  /**
   * The address of this session: the account address with the session's resource.
   */
  SpecificAddress getAddress();

  /**
   * True when the event is not for this kind of session.
   */
  boolean isFiltered(Event event, SpecificAddress target);

  long getLastActivity();

  /**
   * Ends the session (closing its connection, if any).
   */
  void close();
}
