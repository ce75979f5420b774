/*
 * An event with only a flag, where isAuthenticated decides which of the two feature sets applies.
 * The sender is a NoneAddress and the Target is built without addresses, so the flag is the only
 * thing handlers read from it.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.NoneAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * The stream features: login mechanisms before authentication, bind and session after.
 */
public class EventXmppSessionFeatures extends Event
{
  private final boolean mAuthenticated;

  /**
   * The flag is fixed at construction, so announcing the other feature set requires a new event.
   */
  public EventXmppSessionFeatures(boolean authenticated)
  {
    super(new NoneAddress(), new Target());
    mAuthenticated = authenticated;
  }

  public boolean isAuthenticated()
  {
    return mAuthenticated;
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
