/*
 * Sink that receives an event addressed to one specific address.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.address.SpecificAddress;

public interface EventDestination
{
  void deliverEvent(Event event, SpecificAddress target);
}
