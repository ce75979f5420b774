/*
 * Copies a finished future's outcome into a promise: the value on success, the cause on failure.
 */
package com.jalretia.lib;

public class SimpleFutureListener<V, E extends Exception>
        implements FutureListener<V, E>
{
    private final Promise<V, E> mPromise;

    public SimpleFutureListener(Promise<V, E> promise)
    {
        mPromise = promise;
    }

    @Override
    public void operationComplete(Future<V, E> veFuture) throws Exception
    {
        if (veFuture.isSuccess())
            mPromise.setSuccess(veFuture.get());
        else
            mPromise.setFailure(veFuture.cause());
    }
}
