/*
 * Event carrying the bound address, built with an empty Target. It double-dispatches to the
 * EventBindResult overloads of the encoder factory, the interceptor factory and the interpreter.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

public class EventBindResult extends Event
{
  public EventBindResult(EventId eventId, SpecificAddress jid)
  {
    super(eventId, jid, new Target());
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

  public String getResourceString()
  {
    // Takes the resource address of whatever getSender returns; it does no parsing of its own.
    return getSender().resourceAddress();
  }

  @Override
  public <T> T interpret(EventInterpreter<T> eventInterpreter)
  {
    return eventInterpreter.interpret(this);
  }
}
