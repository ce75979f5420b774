/*
 * Carries the buddy, the new nickname and the group. The id is generated, and each hook passes the
 * event to the overload for its class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * A user gave a buddy another nickname: sent to the user's sessions.
 */
public class EventFriendRenamed extends Event
{
  private final SpecificAddress mFriend;
  private final String mNickname;
  private final String mGroup;

  public EventFriendRenamed(SpecificAddress sender, SpecificAddress friend, String nickname, String group, Target target)
  {
    // A random id is made by the two-argument Event constructor.
    super(sender, target);
    mFriend = friend;
    // Nickname and group are stored as given, with no checks here.
    mNickname = nickname;
    mGroup = group;
  }

  public SpecificAddress getFriend()
  {
    return mFriend;
  }

  public String getNickname()
  {
    return mNickname;
  }

  public String getGroup()
  {
    return mGroup;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    // Picks the factory's interceptor for EventFriendRenamed.
    return eventInterceptorFactory.create(this);
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
