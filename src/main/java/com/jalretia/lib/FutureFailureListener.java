/*
 * Relays the outcome of one typed Future into another Promise. Failures are copied over, while
 * successes go to a FutureSuccessHandler that decides what to set; the default handler just sets
 * success with null.
 */
package com.jalretia.lib;

public class FutureFailureListener<P, V, E extends Exception> implements FutureListener<V, E>
{
  private final Promise<P, E> mPromise;
  private final FutureSuccessHandler<P, V, E> mFutureSuccessHandler;

  public FutureFailureListener( Promise<P, E> promise )
  {
    this( promise, new FutureSuccessHandler<P, V, E>()
    {
      @Override
      public void handle( Promise<P, E> promise, V value )
      {
        promise.setSuccess( null );
      }
    } );
  }

  public FutureFailureListener( Promise<P, E> promise, FutureSuccessHandler<P, V, E> futureSuccessHandler )
  {
    mPromise = promise;
    mFutureSuccessHandler = futureSuccessHandler;
  }

  @Override
  public void operationComplete( Future<V, E> future ) throws Exception
  {
    if( future.isSuccess() )
      mFutureSuccessHandler.handle( mPromise, future.get() );
    else
    {
      // The isDone check lets several listeners share one promise, so only the first failure is
      // set.
      if( ! mPromise.isDone() )
        mPromise.setFailure( future.cause() );
    }
  }

  public static interface FutureSuccessHandler<P, V, E extends Exception>
  {
    public void handle( Promise<P, E> promise, V value );
  }

}
