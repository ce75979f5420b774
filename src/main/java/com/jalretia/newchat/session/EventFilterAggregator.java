/*
 * Combines filters with OR, checking them in the given order and stopping at the first that
 * filters. With no filters, nothing is filtered.
 */
package com.jalretia.newchat.session;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.Event;
import com.jalretia.newchat.filters.EventFilter;

import java.util.Arrays;
import java.util.List;

/**
 * Filters an event out when any of its filters does.
 */
public class EventFilterAggregator implements EventFilter
{
  private final List<EventFilter> mFilters;

  public EventFilterAggregator(EventFilter... filters)
  {
    // Arrays.asList gives a fixed-size view of the varargs array, so the filter list cannot grow
    // after construction.
    mFilters = Arrays.asList(filters);
  }

  @Override
  public boolean isFiltered(Event event, SpecificAddress recipient, Session session)
  {
    for (EventFilter filter : mFilters)
    {
      if (filter.isFiltered(event, recipient, session))
      {
        return true;
      }
    }
    return false;
  }
}
