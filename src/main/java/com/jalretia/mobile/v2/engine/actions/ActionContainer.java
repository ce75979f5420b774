/*
 * Encodes a fixed sequence of events to the writer, in the order given, as one action.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.Event;

public class ActionContainer implements Action
{
  private final Event[] mEvents;

  public ActionContainer(Event... events)
  {
    // Holds the caller's array itself, so later changes to that array show up here.
    mEvents = events;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    for(Event event : mEvents)
    {
      event.encode(writer, encoder);
    }
  }

  @VisibleForTesting
  public Event[] getEvents()
  {
    return mEvents;
  }

  @Override
  public String toString()
  {
    String str = "ActionContainer {\n";

    for(Event event : mEvents)
    {
      // Lists only each event's class name, not its contents.
      str += "  " + event.getClass().getSimpleName() + "\n";
    }
    
    return str + "}";
  }
}
