/*
 * Fans each event out to destinations. Providers are kept sorted by descending priority, and
 * routeEvent walks target addresses, then providers that accept each address, then every
 * destination those providers return. No provider is exclusive, so several can deliver the same
 * event to the same address.
 */
package com.jalretia.newchat.events;

import com.google.inject.Singleton;
import com.jalretia.newchat.address.SpecificAddress;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hands each event, for each address of its target, to every plugged destination provider that
 * can handle the address, the providers of higher priority first.
 */
@Singleton
public class EventRouter
{
  private final List<EventDestinationProvider> mProviders = new ArrayList<EventDestinationProvider>();

  public synchronized void plugDestinationProvider(EventDestinationProvider provider)
  {
    // Duplicates, compared by equals, are ignored. Sorting once on each add means routing never
    // has to sort.
    if (!mProviders.contains(provider))
    {
      mProviders.add(provider);
      Collections.sort(mProviders, new Comparator<EventDestinationProvider>()
      {
        @Override
        public int compare(EventDestinationProvider a, EventDestinationProvider b)
        {
          // Comparing b to a gives descending order, so priorities 1, 5, 3 become 5, 3, 1.
          // Collections.sort is stable, so providers with equal priority keep the order in which
          // they were plugged.
          return b.getPriority().compareTo(a.getPriority());
        }
      });
    }
  }

  public synchronized void unplugDestinationProvider(EventDestinationProvider provider)
  {
    mProviders.remove(provider);
  }

  public void routeEvent(Event event)
  {
    List<EventDestinationProvider> providers;
    synchronized (this)
    {
      // Taking a snapshot lets delivery run outside the lock, and plugging or unplugging during
      // delivery does not affect the event already in progress.
      providers = new ArrayList<EventDestinationProvider>(mProviders);
    }
    for (SpecificAddress address : event.getTarget().getAddresses())
    {
      for (EventDestinationProvider provider : providers)
      {
        if (provider.canHandle(address))
        {
          for (EventDestination destination : provider.getDestinations(address))
          {
            destination.deliverEvent(event, address);
          }
        }
      }
    }
  }
}
