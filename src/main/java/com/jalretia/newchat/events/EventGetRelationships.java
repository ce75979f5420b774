/*
 * Event delivering a collection of relationships from a sender to a target. It dispatches to its
 * own encoder, interceptor and interpreter overloads.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;
import com.jalretia.newchat.interceptors.EventInterceptor;

import java.util.Collection;

public class EventGetRelationships extends Event
{
  /**
   * Holds the caller's collection reference as given, and getRelationships returns that same
   * reference. A change made to it on either side is therefore visible to the other.
   */
  private final Collection<Relationship> mRelationships;

  public Collection<Relationship> getRelationships()
  {
    return mRelationships;
  }

  public EventGetRelationships( EventId eventId, SpecificAddress from, Target target, Collection<Relationship> relationships)
  {
    super(eventId, from, target);
    mRelationships = relationships;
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
