/*
 * Replies to the registration of a session. The session's address is both the sender and the only
 * target address, and the new session id travels as the payload to the overloaded encoder,
 * interceptor and interpreter.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.session.SessionUUID;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * Answer to the registration of a web-client session: its id and address.
 */
public class EventSoapSessionRegistred extends Event
{
  private final SessionUUID mSessionId;

  /**
   * No event id is passed, so the id is the one the two-argument Event constructor assigns.
   */
  public EventSoapSessionRegistred(SpecificAddress sessionAddress, SessionUUID sessionId)
  {
    super(sessionAddress, new Target(sessionAddress));
    mSessionId = sessionId;
  }

  public SessionUUID getSessionId()
  {
    return mSessionId;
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
