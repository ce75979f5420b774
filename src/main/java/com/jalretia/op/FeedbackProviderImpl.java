/*
 * Caches the latest feedback Container built by a FeedbackBuilder and rebuilds it only while
 * someone is likely to read it. Every method runs under one ReentrantLock. update() rebuilds when
 * this is the first build, when a thread is blocked in waitFeedback, or when feedback was read
 * within the last 60000 ms, and then wakes all waiters. waitFeedback blocks up to timeout ms for
 * that wake-up, and getFeedback returns the cache at once; both stamp the request time that keeps
 * updates going.
 */
package com.jalretia.op;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.lib.Container;
import com.jalretia.lib.ContainerImpl;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class FeedbackProviderImpl implements FeedbackProvider {
  private final FeedbackBuilder mFeedbackBuilder;
  private final Clock mClock;
  private final ReentrantLock mLock;
  private final Condition mCondition;
  private long             mLastFeedbackRequest;
  private int              mWaitersCounter;
  private Container mLatestFeedback;
  private boolean          mFirstFeedback;

  public FeedbackProviderImpl(FeedbackBuilder feedbackBuilder) {
    this(feedbackBuilder, ActualClock.sInstance);
  }

  public FeedbackProviderImpl(FeedbackBuilder feedbackBuilder, Clock clock) {
    mFeedbackBuilder = feedbackBuilder;
    mClock = clock;
    mLock = new ReentrantLock();
    mCondition = mLock.newCondition();
    mWaitersCounter = 0;
    // Readers that arrive before the first update get this empty container, never null.
    mLatestFeedback = new ContainerImpl();
    mLastFeedbackRequest = 0;
    mFirstFeedback = true;
  }

  @VisibleForTesting
  public Container waitFeedback(long timeout, AtomicBoolean signal){
    mLock.lock();
    try{
      signal.set(true);
      return waitFeedback(timeout);
    }
    finally {
      mLock.unlock();
    }
  }

  @Override
  public Container waitFeedback(long timeout){
    mLock.lock();
    try{
      ++mWaitersCounter;
      mLastFeedbackRequest = mClock.now();
      try {
        // The await result is ignored, so a timeout or spurious wake-up returns whatever feedback
        // was cached last.
        mCondition.await(timeout, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        // on interruption the latest available feedback is returned
      }
      return mLatestFeedback;
    }
    finally {
      --mWaitersCounter;
      mLock.unlock();
    }
  }

  @Override
  public Container getFeedback(){
    mLock.lock();
    try{
      mLastFeedbackRequest = mClock.now();
      return mLatestFeedback;
    }
    finally {
      mLock.unlock();
    }
  }

  private boolean shouldBuildFeedback(){
    // Example: last read at 1000 and now 50000 gives 49000 < 60000, so it rebuilds; at 70000 the
    // gap is 69000 and it does not. The initial request time of 0 never matters because
    // mFirstFeedback forces the first build.
    if(mFirstFeedback || mWaitersCounter > 0){
      return true;
    }
    // keep building while feedback was requested within the last minute
    return ((mClock.now() - mLastFeedbackRequest) < 60000L);
  }

  public void update() {
    mLock.lock();
    try{
      if(shouldBuildFeedback()){
        mFirstFeedback = false;
        mLatestFeedback = mFeedbackBuilder.buildFeedback();
        mCondition.signalAll();
      }
    }
    finally {
      mLock.unlock();
    }
  }
}
