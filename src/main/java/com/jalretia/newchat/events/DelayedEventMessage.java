/*
 * EventMessage subtype whose only added behaviour is routing encoding to the DelayedEventMessage
 * overload of EncoderFactory. Both constructors pass straight through to EventMessage; the second
 * also supplies an explicit Clock.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Target;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.encoding.EncoderFactory;

import org.openzal.zal.lib.Clock;

public class DelayedEventMessage extends EventMessage
{
  public DelayedEventMessage(EventId eventId, SpecificAddress from, Target target, String body)
  {
    super(eventId, from, target, body);
  }

  public DelayedEventMessage(EventId eventId, SpecificAddress from, Target target, String body, Clock clock)
  {
    super(eventId, from, target, body, clock);
  }

  @Override
  public Encoder createEncoder(EncoderFactory encoderFactory)
  {
    return encoderFactory.createEncoder(this);
  }
}
