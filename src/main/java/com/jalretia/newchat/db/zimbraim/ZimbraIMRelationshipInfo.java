/*
 * Immutable value holding one roster entry as read from the Zimbra IM tables. It holds the owner's
 * address, the buddy's address, the buddy nickname and the group name, all plain strings set once
 * in the constructor.
 */
package com.jalretia.newchat.db.zimbraim;

public class ZimbraIMRelationshipInfo
{
  final private String mUserAddress;
  final private String mBuddyAddress;
  final private String mBuddyNickname;
  final private String mBuddyGroup;

  public ZimbraIMRelationshipInfo(String userAddress,
                                  String buddyAddress,
                                  String buddyNickname,
                                  String buddyGroup)
  {
    mUserAddress = userAddress;
    mBuddyAddress = buddyAddress;
    mBuddyNickname = buddyNickname;
    mBuddyGroup = buddyGroup;
  }

  public String getUserAddress()
  {
    return mUserAddress;
  }

  public String getBuddyAddress()
  {
    return mBuddyAddress;
  }

  public String getBuddyNickname()
  {
    return mBuddyNickname;
  }

  public String getBuddyGroup()
  {
    return mBuddyGroup;
  }
}
