/*
 * Session that can report whether it handles a given specific address.
 */
package com.jalretia.newchat.session;

import com.jalretia.newchat.address.SpecificAddress;

public interface RemoteSession extends Session
{
  boolean canHandleAddress(SpecificAddress address);
}
