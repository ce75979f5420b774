/*
 * Replies that a request is not served. It carries nothing beyond the given id and sender, takes a
 * Target built without addresses, and the type alone selects the handling in the overloaded
 * factory calls.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Answer to a request the server does not serve.
 */
public class FeatureNotImplementedEvent extends Event
{

  /**
   * The sender given here is stored as the event's sender and is not added to the target.
   */
  public FeatureNotImplementedEvent(EventId eventId, SpecificAddress sender)
  {
    super(eventId, sender, new Target());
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
