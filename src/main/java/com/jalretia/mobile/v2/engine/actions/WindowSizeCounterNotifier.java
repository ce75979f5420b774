/*
 * Action that, when run, passes its fixed window size to the WindowSizeCounter through
 * changeCollection and writes nothing to the response.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.engine.utils.WindowSizeCounter;

public class WindowSizeCounterNotifier implements Action
{

  private final WindowSizeCounter mWindowSizeCounter;
  /**
   * Set once at construction, so every execution reports the same value to the counter.
   */
  private final int               mWindowSize;


  public WindowSizeCounterNotifier(
      WindowSizeCounter windowSizeCounter,
      int windowSize
  )
  {
    mWindowSizeCounter = windowSizeCounter;
    mWindowSize = windowSize;
  }

  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {
    mWindowSizeCounter.changeCollection(mWindowSize);
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
