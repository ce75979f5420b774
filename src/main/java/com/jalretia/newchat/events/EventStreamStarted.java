/*
 * Opens a stream. It carries the domain and uses the stream id as its event id, with a NoneAddress
 * sender and a Target built without addresses, so it names no recipient itself.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.NoneAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * The server opens its side of an XMPP stream.
 */
public class EventStreamStarted extends Event
{
  private final String mDomain;

  /**
   * The stream id is stored as the event id, so handlers read it back through the event's getId.
   */
  public EventStreamStarted(EventId streamId, String domain)
  {
    super(streamId, new NoneAddress(), new Target());
    mDomain = domain;
  }

  public String getDomain()
  {
    return mDomain;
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
