/*
 * Handles a chat message for one owner by storing the event on that owner's User and then writing
 * a one-line transcript entry to the message log writer. The event and writer are fixed at
 * construction, and each intercept call stores and logs once for the owner it is given.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.chat.ZEChatDebugLogWriter;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.writers.ZELogWriter;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;

import org.openzal.zal.exceptions.ZimbraException;

public class MessageEventInterceptor
implements EventInterceptor
{

   private final UserProvider   mUserProvider;
   private EventMessage mEventMessage;
   private ZELogWriter mMessageLogWriter;

   public MessageEventInterceptor(
      final UserProvider   userProvider,
      final EventMessage eventMessage,
      final ZEChatDebugLogWriter messageLogWriter
   )
   {
      mUserProvider = userProvider;
      mEventMessage = eventMessage;
      mMessageLogWriter = messageLogWriter;
   }

   @Override
   public void intercept(
      final EventManager eventManager,
      final SpecificAddress owner
   ) throws ChatException, ChatDbException, ZimbraException
   {
      // Storing comes before logging, so if getUser or storeEvent throws, the exception propagates
      // and nothing is logged for that owner.
      final User user = mUserProvider.getUser( owner );
      user.storeEvent( mEventMessage );

      logToMessageLogger();
   }

   private void logToMessageLogger() {
      StringBuilder sb = new StringBuilder();
      // Produces lines such as "[senderResource] -> [target]: text"; the target shown is the
      // event's own target, not the owner passed to intercept.
      sb.append("[").append(mEventMessage.getSender().resourceAddress()).append("] -> [").append(mEventMessage.getTarget().toString()).append("]: ");
      sb.append(mEventMessage.getMessage());
      mMessageLogWriter.write(SeverityLevel.INFORMATION, CurrentLogContext.current(), sb.toString());
   }
}
