/*
 * Carries the sender's typing state towards the target. The id is passed in, and each hook
 * dispatches to the overload for this class.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.WritingState;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Typing state of the sender towards the target.
 */
public class EventIsWriting extends Event
{
  private final WritingState mState;

  public EventIsWriting(EventId eventId, SpecificAddress sender, Target target, WritingState state)
  {
    // Unlike most friend events, the caller gives the id here instead of it being generated.
    super(eventId, sender, target);
    mState = state;
  }

  public WritingState getState()
  {
    return mState;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }

  @Override
  public EventInterceptor createInterceptor(EventInterceptorFactory eventInterceptorFactory)
  {
    // Picks the factory's interceptor for EventIsWriting.
    return eventInterceptorFactory.create(this);
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
