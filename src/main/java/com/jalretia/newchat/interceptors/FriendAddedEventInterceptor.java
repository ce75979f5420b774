/*
 * Runs once per owner and updates only that owner's side of the request. An owner who is neither
 * the requester nor the requested friend is left untouched. Comparisons use the address text with
 * sessions dropped, so any session of a user matches that user.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.events.FriendNotFoundEvent;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * The asking user gets INVITED towards the friend, the friend NEED_RESPONSE towards the asking user;
 * a request met by one in the other direction makes both ACCEPTED. An unknown friend is reported
 * back to the asking user.
 */
public class FriendAddedEventInterceptor implements EventInterceptor
{
  private final UserProvider     mUserProvider;
  private final EventFriendAdded mEvent;
  private final Provisioning     mProvisioning;

  public FriendAddedEventInterceptor(UserProvider userProvider, EventFriendAdded event, Provisioning provisioning)
  {
    mUserProvider = userProvider;
    mEvent = event;
    mProvisioning = provisioning;
  }

  @Override
  public void intercept(EventManager eventManager, SpecificAddress owner) throws ChatException, ChatDbException, ZimbraException
  {
    // Dropping the session makes a request sent from any session of a user compare equal to that
    // user's plain address.
    SpecificAddress sender = mEvent.getSender().withoutSession();
    SpecificAddress friend = mEvent.getFriendToAdd().withoutSession();
    User user = mUserProvider.getUser(owner);
    if (owner.toString().equals(sender.toString()))
    {
      // Adding an unknown account or adding oneself both count as not found. The notice goes to
      // the original sender address, session included, and nothing is stored.
      if (mProvisioning.getAccountByName(friend.toString()) == null || friend.equals(sender))
      {
        eventManager.dispatchEvent(new FriendNotFoundEvent(mEvent.getSender(), friend));
        return;
      }
      Relationship relationship = user.getRelationship(friend);
      // A relationship that is already INVITED or ACCEPTED is left unchanged, so repeating the
      // request is a no-op on the requester's side.
      if (relationship == null)
      {
        user.addRelationship(friend, Relationship.RelationshipType.INVITED, mEvent.getNickname(), mEvent.getGroup());
      }
      else if (relationship.isType(Relationship.RelationshipType.NEED_RESPONSE))
      {
        user.updateRelationshipType(friend, Relationship.RelationshipType.ACCEPTED);
      }
    }
    else if (owner.toString().equals(friend.toString()))
    {
      Relationship relationship = user.getRelationship(sender);
      if (relationship == null)
      {
        // With no nickname from the friend's side, the requester's address text becomes the
        // nickname and the group is left empty.
        String nickname = sender.toString();
        user.addRelationship(sender, Relationship.RelationshipType.NEED_RESPONSE, nickname, "");
      }
      else if (relationship.isType(Relationship.RelationshipType.INVITED))
      {
        user.updateRelationshipType(sender, Relationship.RelationshipType.ACCEPTED);
      }
    }
  }
}
