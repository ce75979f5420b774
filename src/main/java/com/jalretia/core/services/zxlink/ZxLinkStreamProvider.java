/*
 * Keeps pools of open link streams, keyed by lowercased hostname and capped at ten per host.
 * getStreamTo hands out a pooled stream or opens and verifies a new one, and pushStream returns a
 * stream for reuse. A StreamKeepAlive activity sleeps until the next stream is due (nextSleep),
 * then sendKeepAliveIfNeeded pings idle streams and drops any that fail. Every access to the pool
 * map and its pools happens under mLock, and start must run before stop.
 */
package com.jalretia.core.services.zxlink;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.switches.Service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.lib.Clock;

@Singleton
public class ZxLinkStreamProvider implements Service
{
  /**
   * Streams pushed for a host whose pool already holds this many are closed, not pooled.
   */
  private static final int  MAX_POOL_SIZE         = 10;
  /**
   * Milliseconds of idleness after which a pooled stream is pinged; also the longest the
   * keep-alive loop sleeps.
   */
  private static final long KEEP_ALIVE_INTERVAL   = 30000L;

  private final Map<String, ZxLinkPool> mZxLinkPoolMap;
  private final ZEClientHelper mClientHelper;
  /**
   * Guards the map and every pool's list; it is released around network round trips.
   */
  private final ReentrantLock mLock;
  private final ActivityManager mActivityManager;
  private final Clock           mClock;

  /**
   * Null until start and again after stop; stop dereferences it, so it needs a prior start.
   */
  private StreamKeepAlive mPinger;


  @Inject
  public ZxLinkStreamProvider(ZEClientHelper clientHelper, ActivityManager activityManager, Clock clock)
  {
    mActivityManager = activityManager;
    mLock = new ReentrantLock();
    mClientHelper = clientHelper;
    mZxLinkPoolMap = new HashMap<String, ZxLinkPool>();
    mPinger = null;
    mClock = clock;
  }

  @Override
  public void start() throws ServiceStartException
  {
    mPinger = new StreamKeepAlive();
    mActivityManager.addActivity(mPinger);
  }

  @Override
  public void stop()
  {
    // Signals the keep-alive loop to exit before the pooled streams are closed.
    mPinger.stop();
    mPinger = null;
    closeAllStreams();
  }

  private void closeAllStreams()
  {
    mLock.lock();
    try
    {
      for (ZxLinkPool pool : mZxLinkPoolMap.values())
      {
        pool.closeAllStreams();
      }
      mZxLinkPoolMap.clear();
    }
    finally
    {
      mLock.unlock();
    }
  }

  public long nextSleep()
  {
    mLock.lock();
    try
    {
      // Starts at the full interval, so an empty map yields 30000; streams idle 25000 and 10000 ms
      // yield min(5000, 20000) = 5000.
      long min = KEEP_ALIVE_INTERVAL;
      for (ZxLinkPool pool : mZxLinkPoolMap.values())
      {
        min = Math.min(min, pool.millisecondsToNextKeepAlive());
        if (min <= 0)
        {
          // Zero or negative means a stream is already overdue, so scanning further cannot lower
          // the wait that matters.
          return min;
        }
      }
      return min;
    }
    finally
    {
      mLock.unlock();
    }
  }

  @VisibleForTesting
  void sendKeepAliveIfNeeded()
  {
    mLock.lock();
    try
    {
      // Iterates over a copy because the lock is dropped below, and pushStream may add pools to
      // the map meanwhile.
      List<ZxLinkPool> poolList = new ArrayList<>(mZxLinkPoolMap.values());
      for (ZxLinkPool pool : poolList)
      {
        for (int i = 0; i < pool.count(); i++)
        {
          // Pops from the head and re-adds live streams at the tail, rotating the pool so each
          // stream comes up for checking.
          ZELinkStream stream = pool.pop();
          if (stream != null)
          {
            long now = mClock.now();
            if (now - stream.getLastActivityTimeStamp() >= KEEP_ALIVE_INTERVAL)
            {
              // Unlocked during the round trip so other threads are not blocked; the popped stream
              // is out of the pool, so no caller can get it.
              mLock.unlock();
              try
              {
                stream.sendKeepAliveAndReadReply();
              }
              catch (Exception ex)
              {
                stream.close();
                ZELog.core.info("A ZxLink connection was lost while sending a keep-alive, the server/connectivity may be down");
              }
              finally
              {
                mLock.lock();
              }
              // A stream closed after a failed ping is not returned to the pool.
              if (!stream.isClosed())
              {
                pool.add(stream);
              }
            }
            else
            {
              pool.add(stream);
            }
          }
        }
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  class StreamKeepAlive implements Runnable
  {
    private final ReentrantLock mKeepAliveLock = new ReentrantLock();
    private final Condition     mCondition     = mKeepAliveLock.newCondition();
    /**
     * Read and written only under mKeepAliveLock.
     */
    private       boolean       mStopped       = false;

    void stop()
    {
      mKeepAliveLock.lock();
      try
      {
        mStopped = true;
        // Wakes a waiting run so it exits at once instead of finishing its sleep.
        mCondition.signalAll();
      }
      finally
      {
        mKeepAliveLock.unlock();
      }
    }

    @Override
    public void run()
    {
      while (true)
      {
        // Computed before taking mKeepAliveLock, since nextSleep takes mLock and the two locks are
        // never held together here.
        long nextSleep = nextSleep();

        try
        {
          mKeepAliveLock.lock();
          try
          {
            if (mStopped)
            {
              return;
            }

            if (nextSleep > 0)
            {
              mCondition.await(nextSleep, TimeUnit.MILLISECONDS);
            }

            // Rechecked because stop wakes the await through the condition.
            if (mStopped)
            {
              return;
            }
          }
          finally
          {
            mKeepAliveLock.unlock();
          }
        }
        catch (InterruptedException ex)
        {
          // An interrupt without stop just starts the next round early.
          if (mStopped)
          {
            return;
          }
        }
        sendKeepAliveIfNeeded();
      }
    }
  }

  public void pushStream(@NotNull ZELinkStream stream, String hostname)
  {
    if (stream.isClosed())
    {
      return;
    }
    // Lowercased here and in getStreamTo, so differently cased names share one pool.
    hostname = hostname.toLowerCase();
    boolean added = false;

    mLock.lock();
    try
    {
      ZxLinkPool pool = mZxLinkPoolMap.get(hostname);
      if (pool == null)
      {
        pool = new ZxLinkPool();
        mZxLinkPoolMap.put(hostname, pool);
      }

      if (pool.count() < MAX_POOL_SIZE)
      {
        ZELog.core.debug("ZxLink added stream");
        added = true;
        pool.add(stream);
      }
    }
    finally
    {
      mLock.unlock();
    }
    if (!added)
    {
      ZELog.core.debug("ZxLink closing stream (over limit)");
      // Closed outside mLock, once the pool is known to be full.
      stream.close();
    }
  }

  public ZELinkStream getStreamTo(String hostname) throws ZxError
  {
    hostname = hostname.toLowerCase();
    mLock.lock();
    try
    {
      ZxLinkPool pool = mZxLinkPoolMap.get(hostname);
      if (pool != null)
      {
        ZELinkStream existingStream;
        while ((existingStream = pool.pop()) != null)
        {
          // Reuses the oldest pooled stream, which stays out of the pool until pushed back.
          return existingStream;
        }
      }
    }
    finally
    {
      mLock.unlock();
    }

    // Opened outside the lock, then proven live by one keep-alive round trip; on failure it is
    // closed and the error rethrown.
    ZELinkStream stream = mClientHelper.openStreamTo(hostname, false, 0);
    try
    {
      stream.clearTimeout();
      stream.sendKeepAliveAndReadReply();
      return stream;
    }
    catch (ZxError error)
    {
      stream.close();
      throw error;
    }
  }

  class ZxLinkPool
  {
    LinkedList<ZELinkStream> mZxLinkList;

    ZxLinkPool()
    {
      mZxLinkList = new LinkedList<ZELinkStream>();
    }

    @Nullable
    public ZELinkStream pop()
    {
      return mZxLinkList.isEmpty() ? null : mZxLinkList.remove(0);
    }

    public int count()
    {
      return mZxLinkList.size();
    }

    public void add(ZELinkStream stream)
    {
      mZxLinkList.addLast(stream);
    }

    public long millisecondsToNextKeepAlive()
    {
      long now = mClock.now();
      long diff = KEEP_ALIVE_INTERVAL;
      for (ZELinkStream stream : mZxLinkList)
      {
        // Remaining time is the interval minus idle time: a stream idle 12000 ms gives 18000, and
        // an overdue one goes negative.
        diff = Math.min(diff, KEEP_ALIVE_INTERVAL - (now - stream.getLastActivityTimeStamp()));
      }
      return diff;
    }

    public void closeAllStreams()
    {
      for (ZELinkStream stream : mZxLinkList)
      {
        stream.close();
      }
      mZxLinkList.clear();
    }
  }

}
