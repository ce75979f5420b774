/*
 * Carries the address of the buddy being removed. The id is generated, and each hook dispatches to
 * the overload for this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * A buddy was removed: sent to the sessions of both users.
 */
public class EventFriendBackRemove extends Event
{
  private final SpecificAddress mFriendToRemove;

  public EventFriendBackRemove(SpecificAddress sender, SpecificAddress friendToRemove, Target target)
  {
    // A fresh random id is assigned by Event.
    super(sender, target);
    mFriendToRemove = friendToRemove;
  }

  public SpecificAddress getFriendToRemove()
  {
    return mFriendToRemove;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    // Picks the factory's interceptor for EventFriendBackRemove.
    return eventInterceptorFactory.create(this);
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
