/*
 * Replies to a discovery request. It keeps the given id and sender and carries the domain, but
 * takes a Target built without addresses, so it names no recipient address of its own.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Answer to a service discovery request: the features of the server.
 */
public class EventXmppDiscovery extends Event
{
  private final String mDomain;

  /**
   * The sender is stored only as the event's sender. It is not added to the target.
   */
  public EventXmppDiscovery(EventId eventId, SpecificAddress sender, String domain)
  {
    super(eventId, sender, new Target());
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
