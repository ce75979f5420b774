/*
 * Builds the buddy request as a single EventFriendAdded targeted at both users. Nothing is stored
 * here; the event carries the id, nickname and group to wherever it is handled.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Collections;
import java.util.List;

/**
 * A user asks another to become buddies; both users' relationships change as the event reaches them.
 */
public class AddFriend implements ChatOperation
{
  private final EventId         mEventId;
  private final SpecificAddress mSender;
  private final SpecificAddress mFriend;
  private final String          mNickname;
  private final String          mGroup;

  public AddFriend(EventId eventId, SpecificAddress sender, SpecificAddress friend, String nickname, String group)
  {
    mEventId = eventId;
    mSender = sender;
    mFriend = friend.withoutSession();
    // A missing nickname or group becomes an empty string, so the event never holds null for them.
    // The add_friend action of SoapParser reads both straight from the map, where they may be
    // absent.
    mNickname = nickname == null ? "" : nickname;
    mGroup = group == null ? "" : group;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    // The target holds both bare addresses, so every session of both users receives the request.
    return Collections.<Event>singletonList(new EventFriendAdded(
      mEventId, mSender, mFriend, mNickname, mGroup, new Target(mSender.withoutSession(), mFriend)
    ));
  }
}
