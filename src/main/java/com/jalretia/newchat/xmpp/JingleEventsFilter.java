/*
 * Filters out events that the Jingle interpreter recognizes and passes every other event to a
 * chained child filter; that filter lets all events through until setChildFilter replaces it.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.newchat.events.Event;

import org.openzal.zal.lib.Filter;

public class JingleEventsFilter implements Filter<Event>
{
  private final JingleEventsInterpreterFilter mEventInterpreter;
  private       Filter<Event>                 mChildFilter = new FilterPassAll<Event>();

  public JingleEventsFilter()
  {
    mEventInterpreter = new JingleEventsInterpreterFilter();
  }

  @Override
  public boolean filterOut(final Event object)
  {
    // A true result from the interpreter drops the event without consulting the child filter.
    if (isJingleEvent(object))
    {
      return true;
    }
    else
    {
      return mChildFilter.filterOut(object);
    }
  }

  @Override
  public void setChildFilter(Filter<Event> filter)
  {
    mChildFilter = filter;
  }

  private boolean isJingleEvent(Event object)
  {
    return object.interpret(mEventInterpreter);
  }
}
