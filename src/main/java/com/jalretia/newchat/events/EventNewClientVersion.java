/*
 * Announces a client version to a session. It is built with a NoneAddress sender and a Target
 * constructed without addresses, and its only payload is the version, which goes to the handlers
 * chosen through the overloaded factory calls.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.NoneAddress;
import org.openzal.zal.lib.Version;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

/**
 * A newer web client is installed than the one of the session.
 */
public class EventNewClientVersion extends Event
{
  private final Version mVersion;

  /**
   * No event id is passed here, so the id is whatever the two-argument Event constructor assigns.
   * The version is stored as given.
   */
  public EventNewClientVersion(Version version)
  {
    super(new NoneAddress(), new Target());
    mVersion = version;
  }

  public Version getVersion()
  {
    return mVersion;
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
