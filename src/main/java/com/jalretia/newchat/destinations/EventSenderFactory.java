/*
 * Builds an EventSenderImpl for a given DestinationQueue, handing each one the same ZEClientHelper
 * and step count that the factory holds.
 */
package com.jalretia.newchat.destinations;

import com.google.inject.Inject;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.newchat.DestinationQueue;
import com.jalretia.newchat.EventSender;
import com.jalretia.newchat.EventSenderImpl;

public class EventSenderFactory
{
  private final ZEClientHelper mClientHelper;
  private final int            mSteps;

  @Inject
  public EventSenderFactory(
    ZEClientHelper clientHelper
  )
  {
    // The Guice-injected path delegates to the two-argument constructor so both fields are set in
    // one place, with steps fixed at 0.
    this(clientHelper, 0);
  }

  public EventSenderFactory(
    ZEClientHelper clientHelper,
    int steps
  )
  {
    mClientHelper = clientHelper;
    mSteps = steps;
  }

  public EventSender createEventSender(DestinationQueue destinationQueue)
  {
    return new EventSenderImpl(destinationQueue, mClientHelper, mSteps);
  }
}
