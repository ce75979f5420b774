package com.jalretia.lib.services;

import com.jalretia.lib.log.ZELogger;
import com.jalretia.lib.switches.Service;

/**
 * A service that is one background thread running run(). stop() asks the thread to end (run()
 * polls isStopped()) and interrupts its sleeps.
 */
public abstract class ThreadService implements Service, ZELogger, Runnable
{
  private volatile boolean mStopped = true;
  private Thread           mThread  = null;

  @Override
  public synchronized void start() throws ServiceStartException
  {
    if (mThread != null && mThread.isAlive())
    {
      return;
    }
    mStopped = false;
    mThread = new Thread(this, getLoggerName());
    mThread.setDaemon(true);
    mThread.start();
  }

  @Override
  public synchronized void stop()
  {
    mStopped = true;
    if (mThread != null)
    {
      mThread.interrupt();
      mThread = null;
    }
  }

  public boolean isStopped()
  {
    return mStopped;
  }
}
