/*
 * Joins many Futures into one Promise. waitFuture registers futures, handling already finished
 * ones at once, and done() declares that no more will be added. The promise succeeds when done has
 * been called and nothing is pending, and it fails on the first failure. Each success is passed to
 * the PromiseComposer, whose return value replaces the accumulated value. A lock guards the
 * pending set and the value, because listener callbacks and the caller both change them.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;
import com.jalretia.lib.Promise;

import java.util.HashSet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FutureListenerAggregator<P,V,E extends Exception>
implements FutureListener<V,E>
{
  public interface PromiseComposer<P, V>
  {
    P addResult(V result);
  }

  private final Promise<P,E> mPromise;
  private final PromiseComposer<P,V> mPromiseComposer;
  private P mValue;
  /**
   * Futures not yet complete; success is only set when this is empty.
   */
  private final HashSet<Future<V, E>> mWaiting;
  private final Lock mLock;
  /**
   * Set only when done() finds futures still pending, so that the last completion sets success
   * instead.
   */
  private boolean mDone;

  public FutureListenerAggregator(
    Promise<P,E> promise,
    PromiseComposer<P,V> promiseComposer)
  {
    mPromise = promise;
    mPromiseComposer = promiseComposer;

    mWaiting = new HashSet<>();
    mDone = false;
    mLock = new ReentrantLock();
    mValue = null;
  }

  public Promise<P,E> getPromise()
  {
    return mPromise;
  }

  @Override
  public void operationComplete(Future<V, E> future) throws Exception
  {
    mLock.lock();
    try
    {
      mWaiting.remove(future);
      // Once an earlier failure or success has settled the promise, later results are ignored.
      if (mPromise.isDone())
      {
        return;
      }

      if (!future.isSuccess())
      {
        fail(future.cause());
      }
      else
      {
        // For example, FutureWriteInfoAggregator's composer adds lengths here, so results of 100
        // and 250 leave a value of 350.
        mValue = mPromiseComposer.addResult(future.getNow());

        if (mDone && mWaiting.isEmpty())
        {
          success();
        }
      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  public FutureListenerAggregator<P,V,E> waitFuture(Future<V, E> future)
  {
    // Futures must be added before done(); once done() has found futures pending, adding more
    // throws.
    if (mDone)
    {
      throw new RuntimeException("Cannot wait for other futures.");
    }

    if (future.isDone())
    {
      try
      {
        // Already completed futures are handled inline on the caller's thread, and checked
        // exceptions are wrapped in RuntimeException.
        operationComplete(future);
      }
      catch (RuntimeException e)
      {
        throw e;
      }
      catch (Exception e)
      {
        throw new RuntimeException(e);
      }
    }
    else
    {
      mLock.lock();
      try
      {
        // The future is added under the lock before the listener is attached, so a completion that
        // arrives during addListener still finds it and removes it.
        mWaiting.add(future);
      }
      finally
      {
        mLock.unlock();
      }

      future.addListener(this);
    }

    return this;
  }

  public Future<P,E> done()
  {
    mLock.lock();
    try
    {
      if (mWaiting.isEmpty())
      {
        // With nothing pending, success is set now with the composed value, which is null if no
        // future was joined.
        success();
      }
      else
      {
        mDone = true;
      }
    }
    finally
    {
      mLock.unlock();
    }

    return mPromise;
  }

  private Future<P,E> success()
  {
    // Prevents settling a promise twice when results arrive after a failure or after success.
    if(!mPromise.isDone())
    {
      return mPromise.setSuccess(mValue);
    }

    return mPromise;
  }

  private Future<P,E> fail(Throwable err)
  {
    if(!mPromise.isDone())
    {
      return mPromise.setFailure(err);
    }

    return mPromise;
  }
}
