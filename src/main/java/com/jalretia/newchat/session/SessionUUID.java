/*
 * Wraps a string id with value equality and hashing, so it can key the session map; toString gives
 * the raw id back.
 */
package com.jalretia.newchat.session;

import java.util.UUID;

/**
 * Identifier of a session (an XMPP connection or a web-client registration).
 */
public class SessionUUID
{
  private final String mId;

  public SessionUUID(String id)
  {
    mId = id;
  }

  /**
   * The standard text form of a random java.util.UUID; register takes its first eight characters
   * for the session's resource.
   */
  public static SessionUUID randomUUID()
  {
    return new SessionUUID(UUID.randomUUID().toString());
  }

  @Override
  public boolean equals(Object o)
  {
    return o instanceof SessionUUID && ((SessionUUID) o).mId.equals(mId);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }

  @Override
  public String toString()
  {
    return mId;
  }
}
