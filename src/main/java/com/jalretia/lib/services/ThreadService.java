/*
 * Runs run() on a named daemon thread. stop clears the stored thread, so a later start makes a new
 * one even if the old thread has not yet ended.
 */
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
  private volatile Thread  mThread  = null;
  private final ThreadLocal<Boolean> mWorker = new ThreadLocal<Boolean>();

  @Override
  public synchronized void start() throws ServiceStartException
  {
    if (mThread != null && mThread.isAlive())
    {
      return;
    }
    mStopped = false;
    mThread = new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        // Marks the worker thread so isStopped can tell it from other callers.
        mWorker.set(Boolean.TRUE);
        ThreadService.this.run();
      }
    }, getLoggerName());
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
    // A worker that is no longer the stored thread counts as stopped: after stop then start, the
    // old worker gets true and the new one false, while other threads see only mStopped.
    return mStopped || (mWorker.get() != null && Thread.currentThread() != mThread);
  }
}
