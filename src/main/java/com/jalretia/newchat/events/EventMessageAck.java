/*
 * Acknowledges delivery of a message. It is built with the message's own id, so the sender can
 * match the ack to the message it sent. The receiver is both the event's sender and the value
 * returned by getReceiver.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * A message was delivered: sent back to its sender. The id is the message's.
 */
public class EventMessageAck extends Event
{
  private final SpecificAddress mReceiver;

  /**
   * The same receiver object is passed to super as the sender and kept in mReceiver, so both
   * getters always agree.
   */
  public EventMessageAck(EventId messageId, SpecificAddress receiver, Target target)
  {
    super(messageId, receiver, target);
    mReceiver = receiver;
  }

  public SpecificAddress getReceiver()
  {
    return mReceiver;
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }

  /**
   * As in the other event types, passing this with its static type makes overload resolution pick
   * the ack-specific interceptor.
   */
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
