/*
 * Handles a receiver's delivery acknowledgement. The kept copy of the message is deleted from the
 * receiver, then an EventMessageAck with the same event id goes to the original sender.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventMessageAck;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;
import com.jalretia.newchat.session.SessionUUID;

import java.util.Collections;
import java.util.List;

/**
 * A session of the receiver got the message: it is no longer kept for the receiver, and its sender
 * is told it was delivered.
 */
public class SendMessageAck implements ChatOperation
{
  private final SpecificAddress mReceiver;
  private final SpecificAddress mSender;
  private final EventId         mEventId;
  private final SessionUUID     mSessionUUID;

  public SendMessageAck(SpecificAddress receiver, SpecificAddress sender, EventId eventId, SessionUUID sessionUUID)
  {
    mReceiver = receiver;
    mSender = sender;
    mEventId = eventId;
    mSessionUUID = sessionUUID;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    // Deleting by event id removes the stored event that StartSession would otherwise replay into
    // every new session of the receiver.
    userProvider.getUser(mReceiver).deleteEvent(mEventId);
    // The ack is sent from the receiver's bare address to the sender address as given. If that
    // address carries a resource, only that one session of the sender hears it.
    return Collections.<Event>singletonList(new EventMessageAck(mEventId, mReceiver.withoutSession(), new Target(mSender)));
  }

  /**
   * exec does not read the session id; it is only handed back through this getter.
   */
  public SessionUUID getSessionUUID()
  {
    return mSessionUUID;
  }
}
