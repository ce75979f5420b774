/*
 * Narrows Netty's ProgressiveFuture so that the listener, sync and await methods return this typed
 * Future for chaining, and cause() returns the typed exception E. syncAndGet waits for the result
 * and returns it, and declares E as the failure it may throw.
 */
package com.jalretia.lib;

import io.netty.util.concurrent.GenericProgressiveFutureListener;
import io.netty.util.concurrent.ProgressiveFuture;

/**
 * The result of an asynchronous operation.
 */
public interface Future<V, E extends Exception> extends ProgressiveFuture<V>
{
  V syncAndGet() throws E;

  public Future<V,E> addListener( GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener );

  public Future<V,E> addListeners( GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners );

  public Future<V,E> removeListener( GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>> listener );

  public Future<V,E> removeListeners( GenericProgressiveFutureListener<? extends ProgressiveFuture<? super V>>... listeners );

  public Future<V,E> sync() throws InterruptedException;

  Future<V,E> syncUninterruptibly();

  public Future<V,E> await() throws InterruptedException;

  public Future<V,E> awaitUninterruptibly();

  public E cause();
}
