/*
 * Single-method contract for sending an event onward, which may fail with a chat exception or a
 * chat database exception.
 */
package com.jalretia.newchat.dispatch;

import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;

public interface Dispatcher
{
  void dispatch(Event event) throws ChatException, ChatDbException;
}
