/*
 * Holds a chat message body as an event. Each override passes this instance with its own static
 * type, so the encoder factory, interceptor factory and interpreter select their message-specific
 * overload.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;
import org.openzal.zal.lib.Clock;

/**
 * A chat message from a user to another.
 */
public class EventMessage extends Event
{
  private final String mMessage;

  public EventMessage(EventId eventId, SpecificAddress from, Target target, String body)
  {
    super(eventId, from, target);
    mMessage = body;
  }

  /**
   * This constructor delegates to the four-argument form and then stamps the clock's current time.
   * The four-argument form sets no timestamp of its own, so callers using it must call
   * setTimestamp if they need one.
   */
  public EventMessage(EventId eventId, SpecificAddress from, Target target, String body, Clock clock)
  {
    this(eventId, from, target, body);
    setTimestamp(clock.now());
  }

  public String getMessage()
  {
    return mMessage;
  }

  public void setTimestamp(long timestamp)
  {
    setEventTimestamp(timestamp);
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
