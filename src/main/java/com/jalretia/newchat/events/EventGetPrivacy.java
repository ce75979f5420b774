/*
 * Privacy-list request event that carries only an event id. It has no real sender (a NoneAddress)
 * and an empty Target, and dispatches to its own encoder, interceptor and interpreter overloads.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.NoneAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class EventGetPrivacy extends Event
{
  public EventGetPrivacy(EventId eventId)
  {
    super(eventId, new NoneAddress(), new Target());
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

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
