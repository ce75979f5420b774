/*
 * Decorates another action so that its output is enclosed between a start event and an end event.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;

public class StartEndWrapperAction implements Action
{
  private final Action mAction;

  public StartEndWrapperAction(Action action)
  {
    mAction = action;
  }

  @Override
  public String toString()
  {
    return "StartEndWrapperAction { " + mAction.toString() + " }";
  }

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    new StartEvent().encode(doc, encoder);
    try
    {
      mAction.execute(doc, encoder);
    }
    finally
    {
      // Placed in finally, so the end event is encoded even when the wrapped action throws. The
      // exception still propagates to the caller.
      new EndEvent().encode(doc, encoder);
    }
  }

  @VisibleForTesting
  public Action getWrappedAction()
  {
    return mAction;
  }
}
