/*
 * Lets a router ask whether an address is handled, which destinations should receive it, and how
 * this provider is prioritised.
 */
package com.jalretia.newchat.events;

import com.jalretia.newchat.Priority;
import com.jalretia.newchat.address.SpecificAddress;

import java.util.Collection;

public interface EventDestinationProvider
{
  boolean canHandle(SpecificAddress target);

  Collection<? extends EventDestination> getDestinations(SpecificAddress target);

  Priority getPriority();
}
