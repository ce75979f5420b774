/*
 * Carries the AuthStatus of an authentication attempt. It names no user: its sender is a
 * NoneAddress and its target an empty Target.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.xmpp.AuthStatus;
import com.jalretia.newchat.address.NoneAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Outcome of a legacy (iq) authentication, answered on the connection that asked.
 */
public class EventIQAuthResult extends Event
{
  private final AuthStatus mStatus;

  public EventIQAuthResult(EventId eventId, AuthStatus status)
  {
    // The id is supplied by the caller, not generated, so it can match the id of the request being
    // answered.
    super(eventId, new NoneAddress(), new Target());
    mStatus = status;
  }

  public AuthStatus getStatus()
  {
    return mStatus;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    // Resolves to the encoder for EventIQAuthResult.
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
