/*
 * Single callback that receives the event manager and an owner address; implementations may throw
 * chat, chat database or Zimbra exceptions, which pass to the caller.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;

import org.openzal.zal.exceptions.ZimbraException;

public interface EventInterceptor {

  void intercept(
     final EventManager eventManager,
     final SpecificAddress owner
  ) throws ChatException, ChatDbException, ZimbraException;

}
