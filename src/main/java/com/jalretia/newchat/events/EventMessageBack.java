/*
 * Echoes a message back to its own author. The target is the author's address with the session
 * dropped, while getMessageTo keeps the real recipient for display and history.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Copy of a message a user sent, for the user's own sessions and history. Not stored for delivery.
 */
public class EventMessageBack extends EventMessage
{
  private final SpecificAddress mMessageTo;

  public EventMessageBack(EventId eventId, SpecificAddress from, SpecificAddress messageTo, String body)
  {
    // Dropping the session widens delivery from the one sending session to every session of the
    // same user. For example, a message sent from alice's phone session targets plain alice.
    super(eventId, from, new Target(from.withoutSession()), body);
    mMessageTo = messageTo;
  }

  public SpecificAddress getMessageTo()
  {
    return mMessageTo;
  }

  /**
   * Passing this as EventMessageBack rather than as EventMessage makes the factories select the
   * echo handling instead of the handling for ordinary messages.
   */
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
