/*
 * Activities added directly go to a cached pool of daemon threads. Timed activities are held by a
 * single-thread scheduler whose only job is to pass each one to that pool when it falls due. Both
 * paths wrap the activity with the log context captured when it was queued, and both end in
 * runSlot. runSlot installs that context, runs the activity, logs any throwable and clears the
 * context. ConsumerQueue starts its consumer loops through addActivity.
 */
package com.jalretia.lib.activities;

import com.google.inject.Singleton;
import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.LogContext;
import com.jalretia.lib.log.ZELog;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;

/**
 * Runs activities on background threads. Each activity runs under the log context it was queued
 * with (the caller's, unless one is given); an exception thrown by an activity is logged and ends
 * only that activity. Scheduled activities are handed to the same threads when they fall due, so
 * a slow activity never delays the others.
 */
@Singleton
public class ActivityManager
{
  /**
   * Counts instances across the JVM so each manager's threads get their own name prefix. For
   * example, the second manager's threads are named Activity-2-1, Activity-2-2 and
   * ActivityTimer-2-1, with numbering starting at 1 per factory.
   */
  private static final AtomicInteger sManagerCount = new AtomicInteger();

  private final ExecutorService          mExecutor;
  private final ScheduledExecutorService mScheduler;

  public ActivityManager()
  {
    final int managerId = sManagerCount.incrementAndGet();
    // A cached pool starts a new thread whenever none is idle, so queued activities never wait for
    // each other. The number of threads has no upper bound.
    mExecutor = Executors.newCachedThreadPool(new NamedThreadFactory("Activity-" + managerId + "-"));
    mScheduler = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("ActivityTimer-" + managerId + "-"));
  }

  public void addActivity(@NotNull Runnable activity)
  {
    // The log context is taken now, on the caller's thread, not when the activity runs.
    addActivity(activity, CurrentLogContext.current());
  }

  public void addActivity(@NotNull Runnable activity, @NotNull LogContext logContext)
  {
    final ActivitySlot slot = new ActivitySlot(activity, logContext);
    mExecutor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        runSlot(slot);
      }
    });
  }

  /**
   * Runs the activity once, delay milliseconds from now.
   */
  public ActivityTimer scheduleActivity(@NotNull Runnable activity, long delay)
  {
    final ActivitySlot slot = new ActivitySlot(activity, CurrentLogContext.current());
    // A negative delay is clamped to 0. The returned timer wraps the scheduler's future, which
    // completes when the activity is handed to the pool, not when it finishes.
    return new ActivityTimer(mScheduler.schedule(dispatcher(slot), Math.max(0L, delay), TimeUnit.MILLISECONDS));
  }

  /**
   * Runs the activity once, at the given time (at once if that time is past).
   */
  public ActivityTimer scheduleActivity(@NotNull Runnable activity, @NotNull Date when)
  {
    // For example, a time 5000 ms in the past gives a delay of -5000, which the other overload
    // clamps to 0.
    return scheduleActivity(activity, when.getTime() - System.currentTimeMillis());
  }

  /**
   * Runs the activity first after delay milliseconds, then every period milliseconds, until the
   * returned timer is cancelled.
   */
  public ActivityTimer scheduleActivityAtFixedRate(@NotNull Runnable activity, long delay, long period)
  {
    final ActivitySlot slot = new ActivitySlot(activity, CurrentLogContext.current());
    // Each tick only hands the activity over and returns, so the rate holds however long a run
    // takes. Runs overlap when one lasts longer than period. period must be positive, or
    // scheduleAtFixedRate throws IllegalArgumentException.
    return new ActivityTimer(
      mScheduler.scheduleAtFixedRate(dispatcher(slot), Math.max(0L, delay), period, TimeUnit.MILLISECONDS)
    );
  }

  /**
   * A queue whose items are consumed by up to concurrentConsumers activities at once; add blocks
   * while maxQueuedItems items are waiting.
   */
  public <T> ConsumerQueue<T> createNewConsumerQueue(
    @NotNull ConsumerQueue.Consumer<T> consumer,
    int concurrentConsumers,
    int maxQueuedItems
  )
  {
    return new ConsumerQueue<T>(this, consumer, concurrentConsumers, maxQueuedItems);
  }

  /**
   * Returns a task that passes the slot to the pool and returns at once, keeping the single
   * scheduler thread free for the next due activity.
   */
  private Runnable dispatcher(final ActivitySlot slot)
  {
    return new Runnable()
    {
      @Override
      public void run()
      {
        mExecutor.execute(new Runnable()
        {
          @Override
          public void run()
          {
            runSlot(slot);
          }
        });
      }
    };
  }

  private static void runSlot(ActivitySlot slot)
  {
    // Pool threads are reused, so the context is set for each run and ended in finally. Otherwise
    // it would carry over into the next activity on the same thread.
    CurrentLogContext.begin(slot.getLogContext());
    try
    {
      slot.getActivity().run();
    }
    catch (Throwable ex)
    {
      // Throwable, errors included, is caught, so a failing activity neither ends its pool thread
      // nor reaches the pool's own handling.
      ZELog.core.err("Activity failed: " + Utils.exceptionToString(ex));
    }
    finally
    {
      CurrentLogContext.end();
    }
  }

  private static class NamedThreadFactory implements ThreadFactory
  {
    private final String        mPrefix;
    private final AtomicInteger mCount = new AtomicInteger();

    NamedThreadFactory(String prefix)
    {
      mPrefix = prefix;
    }

    @Override
    public Thread newThread(@NotNull Runnable runnable)
    {
      Thread thread = new Thread(runnable, mPrefix + mCount.incrementAndGet());
      // Daemon threads do not keep the JVM alive, so pending and running activities stop when the
      // JVM exits.
      thread.setDaemon(true);
      return thread;
    }
  }
}
