/*
 * Action whose execute writes nothing and changes nothing; toString returns only the simple class
 * name, like the other actions.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

public class EmptyAction implements Action
{
  @Override
  public void execute(AsWriter writer, Encoder encoder)
    throws Exception
  {
  }

  @Override
  public String toString()
  {
    return this.getClass().getSimpleName();
  }
}
