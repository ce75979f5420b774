/*
 * Pairs a numeric id with an address and an active status id; the no-argument constructor builds a
 * placeholder with id -1, null address, status -1 and the valid flag false, while the
 * three-argument constructor sets the flag true.
 */
package com.jalretia.newchat.db.providers;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.status.StatusId;

public class UserInfo {
  public int mId = -1;
  public final SpecificAddress mAddress;
  public final StatusId mActiveStatus;
  public final boolean mVaild;

  public UserInfo() {
    mId = -1;
    mAddress = null;
    mActiveStatus = new StatusId( -1 );
    mVaild = false;
  }

  public UserInfo( int id, SpecificAddress address, int activeStatus ) {
    mId = id;
    mAddress = address;
    mActiveStatus = new StatusId( activeStatus );
    mVaild = true;
  }

  public boolean isVaild() {
    return mVaild;
  }

  public SpecificAddress getAddress() {
    return mAddress;
  }
}
