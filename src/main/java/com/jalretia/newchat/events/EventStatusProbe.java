/*
 * A status request with no payload. Only the sender and the target matter, and the type alone
 * selects the probe handling in the encoder, interceptor and interpreter through the overloaded
 * calls below.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Asks the target users for their status; each answers the sender if they are buddies.
 */
public class EventStatusProbe extends Event
{

  /**
   * As with EventStatusChanged, no event id is given, and the id comes from the two-argument Event
   * constructor.
   */
  public EventStatusProbe(SpecificAddress sender, Target target)
  {
    super(sender, target);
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
