/*
 * Producers put items into a bounded blocking queue, and a fixed number of consumer loops, each
 * started as an ActivityManager activity, poll it and pass each item to the Consumer. finish sets
 * a flag that both add and the loops read, then waits on a condition that each loop signals as it
 * ends. The count of running loops and that condition are guarded by one lock. Counters of added
 * and taken items let checkIntegrity confirm, after finish, that nothing was lost.
 */
package com.jalretia.lib.activities;

import com.jalretia.lib.log.ZELog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;

/**
 * A bounded queue drained by a fixed number of consumer activities. add blocks while the queue is
 * full; finish waits until every queued item has been consumed and the consumers have ended. An
 * exception thrown by the consumer is logged and the next item is taken.
 */
public class ConsumerQueue<T>
{
  public interface Consumer<T>
  {
    void consume(T item);
  }

  /**
   * Limits how long an idle consumer waits before rechecking mFinished. finish therefore returns
   * roughly this long, at most, after the last item is consumed.
   */
  private static final long POLL_INTERVAL_MS = 100L;

  private final Consumer<T>      mConsumer;
  private final BlockingQueue<T> mQueue;
  private final ReentrantLock    mLock;
  private final Condition        mConsumersEnded;
  private final AtomicLong       mAdded;
  private final AtomicLong       mTaken;
  private volatile boolean       mFinished;
  /**
   * Guarded by mLock. It is set to the full count before any loop starts, so finish cannot see 0
   * before the consumers have run.
   */
  private int                    mRunningConsumers;

  ConsumerQueue(@NotNull ActivityManager activityManager, @NotNull Consumer<T> consumer, int concurrentConsumers, int maxQueuedItems)
  {
    mConsumer = consumer;
    // A capacity of 0 or less becomes 1, since ArrayBlockingQueue rejects it.
    mQueue = new ArrayBlockingQueue<T>(Math.max(1, maxQueuedItems));
    mLock = new ReentrantLock();
    mConsumersEnded = mLock.newCondition();
    mAdded = new AtomicLong();
    mTaken = new AtomicLong();
    mFinished = false;

    // For example, 0 or a negative count gives one consumer.
    int consumers = Math.max(1, concurrentConsumers);
    mRunningConsumers = consumers;
    for (int i = 0; i < consumers; i++)
    {
      activityManager.addActivity(new Runnable()
      {
        @Override
        public void run()
        {
          consumeLoop();
        }
      });
    }
  }

  public void add(T item)
  {
    if (mFinished)
    {
      throw new IllegalStateException("ConsumerQueue already finished");
    }
    try
    {
      // Blocks while the queue is full. The added count rises only after put succeeds, so an
      // interrupted put leaves it unchanged.
      mQueue.put(item);
      mAdded.incrementAndGet();
    }
    catch (InterruptedException ex)
    {
      // The interrupt flag is restored before the unchecked rethrow so the caller's thread still
      // sees it. The item was not queued.
      Thread.currentThread().interrupt();
      throw new RuntimeException(ex);
    }
  }

  /**
   * Accepts no more items and waits until the consumers have consumed all queued ones.
   */
  public void finish()
  {
    // Set before waiting, so idle loops leave at their next empty poll. finish must not be called
    // from inside consume, because that loop would then wait for itself.
    mFinished = true;
    mLock.lock();
    try
    {
      while (mRunningConsumers > 0)
      {
        // An interrupt of the caller does not cut this wait short.
        mConsumersEnded.awaitUninterruptibly();
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  /**
   * True when, after finish, every item added was taken by a consumer and nothing is left queued.
   */
  public boolean checkIntegrity()
  {
    mLock.lock();
    try
    {
      // Read under the lock so the consumer count is consistent. For example, 10 added, 10 taken,
      // an empty queue and no running consumers gives true.
      return mFinished && mRunningConsumers == 0 && mQueue.isEmpty() && mAdded.get() == mTaken.get();
    }
    finally
    {
      mLock.unlock();
    }
  }

  private void consumeLoop()
  {
    try
    {
      while (true)
      {
        T item;
        try
        {
          item = mQueue.poll(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException ex)
        {
          // An interrupt ends this loop at once. Items still queued are left for the other loops.
          Thread.currentThread().interrupt();
          return;
        }
        if (item == null)
        {
          // A loop leaves only when finish was called and nothing is queued. An empty poll before
          // finish keeps it waiting.
          if (mFinished && mQueue.isEmpty())
          {
            return;
          }
          continue;
        }
        // Counted before consume, so an item whose consumer throws still counts as taken.
        mTaken.incrementAndGet();
        try
        {
          mConsumer.consume(item);
        }
        catch (Throwable ex)
        {
          ZELog.core.err("ConsumerQueue consumer failed: " + Utils.exceptionToString(ex));
        }
      }
    }
    finally
    {
      mLock.lock();
      try
      {
        // Runs in finally, so every way out of the loop lowers the count and wakes finish.
        mRunningConsumers--;
        mConsumersEnded.signalAll();
      }
      finally
      {
        mLock.unlock();
      }
    }
  }
}
