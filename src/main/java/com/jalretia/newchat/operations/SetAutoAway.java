/*
 * A status change to a fixed away status for one session, which answers false when asked whether
 * to store it as the last status.
 */
package com.jalretia.newchat.operations;

import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.status.FixedStatus;
import com.jalretia.newchat.status.Status;

public class SetAutoAway extends SetStatus {

  public SetAutoAway( SessionUUID sessionUUID ) {
    super( sessionUUID, new FixedStatus( Status.StatusType.AWAY ) );
  }

  @Override
  protected boolean shouldStoreAsLastStatus( ) {
    return false;
  }
}
