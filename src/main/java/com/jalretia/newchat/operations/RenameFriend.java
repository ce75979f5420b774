/*
 * Changes the nickname the sender gives a buddy and tells all of the sender's sessions through the
 * sender's bare address. The buddy itself is not told.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.events.EventFriendRenamed;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import com.jalretia.newchat.session.SessionManager;

import java.util.Collections;
import java.util.List;

/**
 * A user gives a buddy another nickname; the user's sessions are told.
 */
public class RenameFriend implements ChatOperation
{
  private final SpecificAddress mSender;
  private final SpecificAddress mFriend;
  private final String          mNickname;

  public RenameFriend(SpecificAddress sender, SpecificAddress friend, String nickname)
  {
    mSender = sender;
    mFriend = friend.withoutSession();
    mNickname = nickname;
  }

  @Override
  public List<Event> exec(SessionManager sessionManager, UserProvider userProvider) throws ChatException, ChatDbException
  {
    User user = userProvider.getUser(mSender);
    Relationship relationship = user.getRelationship(mFriend);
    // With no relationship, nothing is changed and no event is sent, so renaming someone who is
    // not a buddy does nothing.
    if (relationship == null)
    {
      return Collections.emptyList();
    }
    // Only the nickname is updated. The group was read from the relationship before the update, so
    // the event repeats the current group unchanged.
    user.updateBuddyNickname(mFriend, mNickname);
    return Collections.<Event>singletonList(
      new EventFriendRenamed(mSender, mFriend, mNickname, relationship.getGroup(), new Target(mSender.withoutSession()))
    );
  }
}
