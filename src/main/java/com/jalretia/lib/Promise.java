/*
 * Netty progressive promise that also carries a checked exception type E, so a blocking caller
 * gets the value or an E in place of a raw Throwable. It runs on ImmediateEventExecutor, so
 * listeners run on the thread that completes the promise. Every fluent override calls super and
 * returns this under the narrower Promise or Future type.
 */
package com.jalretia.lib;

import io.netty.util.concurrent.BlockingOperationException;
import io.netty.util.concurrent.DefaultProgressivePromise;
import io.netty.util.concurrent.EventExecutor;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.ProgressiveFuture;

public class Promise<V, E extends Exception> extends DefaultProgressivePromise<V> implements Future<V, E> {

  /**
   * Class token used by cause() to test and cast the stored failure at run time, since E is
   * erased.
   */
  private final Class<E> mExceptionType;

  public Promise(Class<E> exceptionType) {
    super(ImmediateEventExecutor.INSTANCE);
    mExceptionType = exceptionType;
  }

  @Override
  protected void checkDeadLock() {
    final EventExecutor e = executor();
    if (e != null && e != ImmediateEventExecutor.INSTANCE && e.inEventLoop()) {
      throw new BlockingOperationException();
    }
  }

  @Override
  public Promise<V, E> setSuccess(V value) {
    super.setSuccess(value);
    return this;
  }

  @Override
  public Promise<V, E> setFailure(Throwable cause) {
    super.setFailure(cause);
    return this;
  }

  @Override
  public V syncAndGet() throws E {
    try {
      // Waits in a loop until the promise is done; an interruption is wrapped in a
      // RuntimeException.
      while (!this.isDone()) {
        sync();
      }
    }
    catch (InterruptedException e) {
      throw new RuntimeException(e);
    }

    if (!this.isDone()) {
      throw new RuntimeException();
    }

    // A failure that reaches this check is rethrown through cause(), so it comes out as an E or as
    // an unchecked exception.
    if (!this.isSuccess()) {
      throw cause();
    }

    return getNow();
  }

  @Override
  public E cause() {
    Throwable cause = super.cause();
    if (cause == null) {
      return null;
    }

    if (mExceptionType.isInstance(cause)) {
      return mExceptionType.cast(cause);
    }

    if (RuntimeException.class.isInstance(cause)) {
      throw RuntimeException.class.cast(cause);
    }

    throw new RuntimeException(cause);
  }

  @Override
  public Promise<V, E> addListener(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener) {
    super.addListener(listener);
    return this;
  }

  @Override
  public Promise<V, E> addListeners(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners) {
    super.addListeners(listeners);
    return this;
  }

  @Override
  public Promise<V, E> removeListener(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>> listener) {
    super.removeListener(listener);
    return this;
  }

  @Override
  public Promise<V, E> removeListeners(GenericFutureListener<? extends io.netty.util.concurrent.Future<? super V>>... listeners) {
    super.removeListeners(listeners);
    return this;
  }

  /**
   * The progressive listener overloads return Future instead of Promise, which still lets calls be
   * chained.
   */
  @Override
  public Future<V, E> addListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener) {
    super.addListener(listener);
    return this;
  }

  @Override
  public Future<V, E> addListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners) {
    super.addListeners(listeners);
    return this;
  }

  @Override
  public Future<V, E> removeListener(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener) {
    super.removeListener(listener);
    return this;
  }

  @Override
  public Future<V, E> removeListeners(GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners) {
    super.removeListeners(listeners);
    return this;
  }

  @Override
  public Promise<V, E> sync() throws InterruptedException {
    super.sync();
    return this;
  }

  @Override
  public Promise<V, E> syncUninterruptibly() {
    super.syncUninterruptibly();
    return this;
  }

  @Override
  public Promise<V, E> await() throws InterruptedException {
    super.await();
    return this;
  }

  @Override
  public Promise<V, E> awaitUninterruptibly() {
    super.awaitUninterruptibly();
    return this;
  }
}
