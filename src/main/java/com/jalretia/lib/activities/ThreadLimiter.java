/*
 * Caps how many activities handed to one ActivityManager run at the same time. startThread takes a
 * slot, blocking in waitFreeSlot while mThreadCount is at mThreadLimit, then submits a wrapper
 * that runs the activity, logs any Throwable to the backup log and finally calls releaseThread,
 * which lowers the count and wakes one waiter. The count and the condition are both guarded by
 * mLock.
 */
package com.jalretia.lib.activities;

import com.jalretia.lib.log.CurrentLogContext;
import com.jalretia.lib.log.ZELog;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Utils;

public class ThreadLimiter
{
  private final ActivityManager mActivityManager;
  private ReentrantLock mLock = new ReentrantLock();
  private Condition mCondition = mLock.newCondition();
  private int mThreadLimit = 0;
  private int mThreadCount = 0;

  public ThreadLimiter(@NotNull ActivityManager activityManager, int threadLimit)
  {
    mActivityManager = activityManager;
    mThreadLimit = threadLimit;
  }

  private void waitFreeSlot()
  {
    mLock.lock();
    try {
      while (mThreadCount >= mThreadLimit) {
        try {
          // await releases every hold of the reentrant lock, including the one taken in
          // startThread, so releaseThread can get in; an interrupt is ignored and the wait
          // resumes.
          mCondition.await();
        }
        catch (InterruptedException e) {
        }
      }
      mThreadCount++;
    }
    finally {
      mLock.unlock();
    }
  }

  public void startThread(final @NotNull Runnable activity)
  {
    mLock.lock();
    try {
      waitFreeSlot();
      mActivityManager.addActivity(new Runnable() {
        @Override
        public void run()
        {
          try {
            activity.run();
          } catch (Throwable ex) {
            ZELog.backup.err(Utils.exceptionToString(ex));
          } finally {
            // Releasing in finally returns the slot even when the activity throws, otherwise later
            // callers would wait for a slot that never frees.
            releaseThread();
          }
        }
      }, CurrentLogContext.current());
    }
    finally {
      mLock.unlock();
    }
  }

  private void releaseThread()
  {
    mLock.lock();
    try {
      mThreadCount--;
      mCondition.signal();
    }
    finally {
      mLock.unlock();
    }
  }

  public int getThreadLimit()
  {
    return mThreadLimit;
  }
}
