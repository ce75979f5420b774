/*
 * Turns an acceptance into three events. The first is the acceptance itself, sent to both users;
 * then one status probe goes in each direction, so each side learns the other's current status.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.events.EventStatusProbe;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Arrays;
import java.util.List;

/**
 * A user accepts the buddy request of another; then each asks the other's status.
 */
public class AcceptFriend implements ChatOperation
{
  private final SpecificAddress mSender;
  private final SpecificAddress mFriend;

  public AcceptFriend(SpecificAddress sender, SpecificAddress friend)
  {
    mSender = sender;
    // The friend is kept bare, so the targets and probes below reach all of its sessions.
    mFriend = friend.withoutSession();
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    // The acceptance is first in the list, so if events are handled in order the relationship is
    // accepted before the probes are answered. StatusProbeInterceptor answers accepted buddies
    // only.
    return Arrays.<Event>asList(
      new EventFriendAccepted(mSender, mFriend, new Target(mSender.withoutSession(), mFriend)),
      new EventStatusProbe(mSender.withoutSession(), new Target(mFriend)),
      new EventStatusProbe(mFriend, new Target(mSender.withoutSession()))
    );
  }
}
