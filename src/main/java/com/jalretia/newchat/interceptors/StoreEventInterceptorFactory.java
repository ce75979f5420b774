/*
 * Guice singleton factory that wraps each EventMessage in a new MessageEventInterceptor. Every
 * interceptor it creates shares the one injected user provider and debug log writer.
 */
package com.jalretia.newchat.interceptors;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.chat.ZEChatDebugLogWriter;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventInterceptorFactory;
import com.jalretia.newchat.events.EventMessage;

@Singleton
public class StoreEventInterceptorFactory
   extends EventInterceptorFactory
{

   private final UserProvider               mUserProvider;
   private final ZEChatDebugLogWriter logWriter;

   @Inject
   public StoreEventInterceptorFactory(
      final UserProvider               userProvider,
      final ZEChatDebugLogWriter chatDebugWriter
   )
   {
      mUserProvider = userProvider;
      logWriter = chatDebugWriter;
   }


   @Override
   public EventInterceptor create(
      final EventMessage eventMessage
   )
   {
      // A fresh interceptor per message keeps each event out of this shared singleton's state.
      return new MessageEventInterceptor( mUserProvider, eventMessage, logWriter);
   }
}
