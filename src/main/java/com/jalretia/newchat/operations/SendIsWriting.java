/*
 * Passes a writing state straight through as one EventIsWriting under the given event id. No user
 * data is read or changed, and the session manager and user provider are not touched.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.WritingState;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.events.EventIsWriting;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Collections;
import java.util.List;

/**
 * A user tells another it is (or stopped) writing.
 */
public class SendIsWriting implements ChatOperation
{
  private final EventId         mEventId;
  private final SpecificAddress mSender;
  private final SpecificAddress mReceiver;
  private final WritingState    mState;

  public SendIsWriting(EventId eventId, SpecificAddress sender, SpecificAddress receiver, WritingState state)
  {
    mEventId = eventId;
    mSender = sender;
    // The receiver is kept as given, unlike the buddy operations that strip the session. With a
    // resource, CommonSessionEventFilter lets only that one session get the event; without one,
    // all of the receiver's sessions do.
    mReceiver = receiver;
    mState = state;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    return Collections.<Event>singletonList(new EventIsWriting(mEventId, mSender, new Target(mReceiver), mState));
  }
}
