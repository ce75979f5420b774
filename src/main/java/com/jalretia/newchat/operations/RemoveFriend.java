/*
 * Deletes the relationship from both users immediately rather than when events arrive. Then it
 * sends one EventFriendBackRemove to both bare addresses, so all sessions on both sides learn of
 * it.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventFriendBackRemove;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Collections;
import java.util.List;

/**
 * A user drops a buddy: the relationship goes on both sides, and both are told.
 */
public class RemoveFriend implements ChatOperation
{
  private final SpecificAddress mSender;
  private final SpecificAddress mFriend;

  public RemoveFriend(SpecificAddress sender, SpecificAddress friend)
  {
    mSender = sender;
    mFriend = friend.withoutSession();
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    // Both sides are keyed by bare address: the friend is already bare and the sender's resource
    // is stripped. This way the entry is found whichever session asked.
    userProvider.getUser(mSender).removeRelationship(mFriend);
    userProvider.getUser(mFriend).removeRelationship(mSender.withoutSession());
    return Collections.<Event>singletonList(
      new EventFriendBackRemove(mSender, mFriend, new Target(mSender.withoutSession(), mFriend))
    );
  }
}
