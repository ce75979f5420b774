/*
 * Replies to a session request. It keeps the given id and the domain, with a NoneAddress sender
 * and a Target built without addresses.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.NoneAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Answer to the session request of an XMPP client.
 */
public class EventXmppSessionEstablished extends Event
{
  private final String mDomain;

  /**
   * Unlike the authentication event, this one takes an explicit id, so the reply can carry the id
   * of the request it answers.
   */
  public EventXmppSessionEstablished(EventId eventId, String domain)
  {
    super(eventId, new NoneAddress(), new Target());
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
