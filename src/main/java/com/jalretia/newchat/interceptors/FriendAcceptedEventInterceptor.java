/*
 * Handles an acceptance for one owner at a time. It works out which party is the other side and
 * skips entirely if that side has no account. Otherwise it moves the owner's relationship to
 * ACCEPTED, but only from a pending state, so running it again on an accepted or missing
 * relationship changes nothing.
 */
package com.jalretia.newchat.interceptors;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.User;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.db.providers.UserProvider;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.events.EventManager;
import com.jalretia.newchat.exceptions.ChatDbException;
import com.jalretia.newchat.exceptions.ChatException;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;

/**
 * A pending request (INVITED or NEED_RESPONSE) between the two users becomes ACCEPTED on the side
 * of the owner; without a pending request nothing changes.
 */
public class FriendAcceptedEventInterceptor implements EventInterceptor
{
  private final UserProvider        mUserProvider;
  private final EventFriendAccepted mEvent;
  private final Provisioning        mProvisioning;

  public FriendAcceptedEventInterceptor(UserProvider userProvider, EventFriendAccepted event, Provisioning provisioning)
  {
    mUserProvider = userProvider;
    mEvent = event;
    mProvisioning = provisioning;
  }

  @Override
  public void intercept(EventManager eventManager, SpecificAddress owner) throws ChatException, ChatDbException, ZimbraException
  {
    SpecificAddress sender = mEvent.getSender().withoutSession();
    SpecificAddress friend = mEvent.getFriend().withoutSession();
    // Addresses are compared by text with sessions dropped. If the owner is the sender, the other
    // side is the friend, and otherwise it is the sender. For example, owner bob with sender alice
    // yields alice.
    SpecificAddress other = owner.toString().equals(sender.toString()) ? friend : sender;
    // An account name unknown to provisioning ends the interception with no change and no event.
    if (mProvisioning.getAccountByName(other.toString()) == null)
    {
      return;
    }
    User user = mUserProvider.getUser(owner);
    Relationship relationship = user.getRelationship(other);
    // A null or ACCEPTED relationship is left as it is, so an acceptance without a prior request
    // stores nothing.
    if (relationship != null &&
      (relationship.isType(Relationship.RelationshipType.NEED_RESPONSE) || relationship.isType(Relationship.RelationshipType.INVITED)))
    {
      user.updateRelationshipType(other, Relationship.RelationshipType.ACCEPTED);
    }
  }
}
