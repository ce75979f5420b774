/*
 * Checks the body length against ChatProperties.MAX_MESSAGE_SIZE, then builds either a refusal or
 * the message plus its copy. All results share the caller's event id, so the delivery, the copy
 * and a later SendMessageAck refer to the same message.
 */
package com.jalretia.newchat.operations;

import com.jalretia.chat.properties.ChatProperties;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.events.EventMessageBack;
import com.jalretia.newchat.events.EventMessageSizeExceeded;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A user sends a message: it goes to the receiver and, as a copy, to the sender's other sessions.
 * A message longer than MAX_MESSAGE_SIZE is refused with a notice to the sender.
 */
public class SendMessage implements ChatOperation
{
  private final EventId         mEventId;
  private final SpecificAddress mSender;
  private final SpecificAddress mReceiver;
  private final String          mBody;

  public SendMessage(EventId eventId, SpecificAddress sender, SpecificAddress receiver, String body)
  {
    mEventId = eventId;
    mSender = sender;
    mReceiver = receiver;
    mBody = body;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    // The limit is inclusive: a body exactly MAX_MESSAGE_SIZE long passes, and one character more
    // is refused. String.length counts UTF-16 units, so a character outside the basic plane counts
    // as two.
    if (mBody.length() > ChatProperties.MAX_MESSAGE_SIZE)
    {
      // The refusal reports the actual length, and neither the message nor its copy is produced.
      return Collections.<Event>singletonList(new EventMessageSizeExceeded(mEventId, mSender, mReceiver, mBody.length()));
    }
    // EventMessage is what MessageHistoryEventInterceptor stores for the receiver.
    // EventMessageBack is what MessageHistoryBackEventInterceptor stores in the sender's history.
    return Arrays.<Event>asList(
      new EventMessage(mEventId, mSender, new Target(mReceiver), mBody),
      new EventMessageBack(mEventId, mSender, mReceiver, mBody)
    );
  }
}
