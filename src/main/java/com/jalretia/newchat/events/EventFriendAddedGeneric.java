/*
 * Common read accessors for friend-add events: the nickname, the address to add and the sender.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.address.SpecificAddress;

public interface EventFriendAddedGeneric
{
  public String getNickname();

  public SpecificAddress getFriendToAdd();

  public SpecificAddress getSender();
}
