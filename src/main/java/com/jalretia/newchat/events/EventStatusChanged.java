/*
 * Carries a status to whatever recipients the caller puts in the target. The same type therefore
 * serves buddies and the sender's own sessions alike, and the status object goes unchanged to the
 * handlers chosen by the overloaded factory calls.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.status.Status;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * The sender's status, sent to its buddies and its other sessions.
 */
public class EventStatusChanged extends Event
{
  private final Status mStatus;

  /**
   * No event id is passed here, so the id is whatever the two-argument Event constructor assigns.
   */
  public EventStatusChanged(SpecificAddress sender, Target target, Status status)
  {
    super(sender, target);
    mStatus = status;
  }

  public Status getStatus()
  {
    return mStatus;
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
