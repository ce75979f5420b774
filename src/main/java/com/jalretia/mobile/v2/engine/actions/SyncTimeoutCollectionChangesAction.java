/*
 * Timeout action that writes nothing to the response when run. Its toString returns the simple
 * class name.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

public class SyncTimeoutCollectionChangesAction implements Action
{

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    //Do nothing
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
