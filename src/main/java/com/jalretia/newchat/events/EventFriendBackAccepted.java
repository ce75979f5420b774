/*
 * Carries the address of the accepted friend. The id is always generated, and each hook passes the
 * object to the overload for this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Tells the sessions of the user who accepted a buddy that the friendship is in place.
 */
public class EventFriendBackAccepted extends Event
{
  private final SpecificAddress mFriend;

  public EventFriendBackAccepted(SpecificAddress sender, SpecificAddress friend, Target target)
  {
    // No EventId parameter, so the Event constructor assigns a random id.
    super(sender, target);
    mFriend = friend;
  }

  public SpecificAddress getFriend()
  {
    return mFriend;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    // Picks the factory's interceptor for EventFriendBackAccepted specifically.
    return eventInterceptorFactory.create(this);
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
