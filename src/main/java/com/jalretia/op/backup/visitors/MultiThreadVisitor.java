/*
 * Runs a wrapped visitor for each entry on a thread obtained from a ThreadLimiter, tracking each
 * run with a Promise registered in a FutureCombiner. begin must be called before any visit to
 * create the combiner. end must be called afterwards to wait for every registered promise. Worker
 * outcomes reach later visits through two atomics. A StoppedByUserError is rethrown on the next
 * visit, while other exceptions go to the exception receiver, whose boolean answer can turn off
 * further dispatch.
 */
package com.jalretia.op.backup.visitors;

import com.jalretia.backup.v2.AbstractAsyncVisitor;
import com.jalretia.backup.v2.AsyncVisitor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.ReadInfo;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.FutureCombiner;
import com.jalretia.lib.Promise;
import com.jalretia.lib.activities.ThreadLimiter;
import com.jalretia.lib.vfs.Null;
import com.jalretia.utils.ExceptionReceiver;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MultiThreadVisitor<T> extends AbstractAsyncVisitor<T>
{
  private final ThreadLimiter               mLimiter;
  private FutureCombiner                    mAggregator;
  private final AsyncVisitor<T>             mAsyncVisitor;
  private final ExceptionReceiver mExceptionReceiver;
  private final String                      mName;
  private final AtomicBoolean               mContinueVisit;
  private final AtomicReference<StoppedByUserError>   mStoppedByUser;

  public MultiThreadVisitor(AsyncVisitor<T> visitor, ThreadLimiter threadLimiter, ExceptionReceiver exceptionReceiver, String name)
  {
    mLimiter = threadLimiter;
    mAsyncVisitor = visitor;
    mName = name;
    mExceptionReceiver = exceptionReceiver;
    mContinueVisit = new AtomicBoolean(true);
    mStoppedByUser = new AtomicReference<StoppedByUserError>();
  }

  @Override
  protected void _visit(final T entry, final ContentAccessorFactory contentAccessorFactory, final ReadInfo readInfo) throws Exception
  {
    final Promise<Null, Exception> promise = new Promise<Null, Exception>(Exception.class);
    // The stop check runs on the calling thread, so a stop seen by a worker surfaces on a later
    // _visit, not on the one that queued it.
    if (mStoppedByUser.get() != null) {
      throw mStoppedByUser.get();
    }

    // Once the flag is false, entries are skipped without a promise. compareAndSet only moves it
    // from true, so the first false answer from the receiver sticks. Example: the receiver returns
    // false on an error, and every later entry is dropped.
    if (mContinueVisit.get()) {
      // The promise is registered before the thread starts, so end waits for it even if the task
      // finishes immediately.
      mAggregator.add(promise);
      mLimiter.startThread(
          new Runnable()
          {
            @Override
            public void run()
            {
              try {
                Thread.currentThread().setName(mName);
                mAsyncVisitor.visit(entry, contentAccessorFactory, readInfo);

                promise.setSuccess(null);
              } catch (StoppedByUserError e) {
                // A stop is recorded for the next _visit and fails the promise, but it is not
                // passed to the exception receiver and does not change mContinueVisit.
                mStoppedByUser.set(e);
                promise.setFailure(e);
              } catch (Exception e) {
                promise.setFailure(e);
                mContinueVisit.compareAndSet(true, mExceptionReceiver.receiveException(e));
              }
            }
          }
      );
    }
  }

  public void begin()
  {
    mAggregator = new FutureCombiner();
  }

  public void end()
  {
    try {
      // If interrupted, the interruption goes to the receiver and the integrity check is skipped.
      // A combiner that fails its integrity check raises a RuntimeException.
      mAggregator.future().await();
      if (!mAggregator.checkIntegrity()) {
        throw new RuntimeException("FutureCombiner corrupted");
      }
    } catch (InterruptedException e) {
      mExceptionReceiver.receiveException(e);
    }
  }
}
