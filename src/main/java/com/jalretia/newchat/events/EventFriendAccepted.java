/*
 * Event for an accepted friend request, holding both the sender and the accepted friend. It
 * double-dispatches to the matching encoder, interceptor and interpreter overloads.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class EventFriendAccepted extends Event
{
  /**
   * Own copy of the sender, returned by the getSender override instead of the base class accessor.
   * It is the same "from" value that is also passed to super.
   */
  private final SpecificAddress mSender;
  private final SpecificAddress mFriend;

  public EventFriendAccepted(SpecificAddress from, SpecificAddress friend, Target target)
  {
    super(from, target);
    mSender = from;
    mFriend = friend;
  }

  @Override
  public SpecificAddress getSender()
  {
    return mSender;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    return eventInterceptorFactory.create(this);
  }

  public SpecificAddress getFriend()
  {
    return mFriend;
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
