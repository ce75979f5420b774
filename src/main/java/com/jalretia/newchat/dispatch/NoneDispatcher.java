/*
 * No-op Dispatcher: dispatch accepts any event, null included, and returns without doing anything
 * or throwing.
 */
package com.jalretia.newchat.dispatch;

import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;

public class NoneDispatcher implements Dispatcher
{
  @Override
  public void dispatch(Event event) throws ChatException, ChatDbException
  {
    // Do NOTHING
  }
}
