/*
 * Turns a fixed set of Netty futures into one typed Promise. The promise fails as soon as the
 * first future fails, with that future's cause, and succeeds with null once all have finished
 * successfully. The constructor copies the list and attaches itself as a listener to each future.
 * operationComplete then removes each finished future under a lock, and mIsFailed keeps later
 * results from settling the promise a second time.
 */
package com.jalretia.lib;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.jetbrains.annotations.NotNull;

public final class FutureAggregator<V, E extends Exception> implements FutureListener
{
  private final ArrayList<io.netty.util.concurrent.Future> mFutures;
  private final Promise<V, E> mPromise;
  private final Class<E> mExceptionType;
  private       boolean    mIsFailed;
  private final Lock       mLock = new ReentrantLock();


  public FutureAggregator(Class<E> exceptionType, @NotNull io.netty.util.concurrent.Future ... futures)
  {
    this( exceptionType, Arrays.asList( futures ) );
  }

  public FutureAggregator(Class<E> exceptionType, List<io.netty.util.concurrent.Future> futures)
  {
    mExceptionType = exceptionType;
    mIsFailed = false; //没有失败
    // The copy is filled before any listener is added, because a future that is already done may
    // call operationComplete at once, and its remove must succeed. With an empty list nothing here
    // settles the promise.
    mFutures = new ArrayList<>( futures );//将入参futures拷贝到列表中
    mPromise = new Promise<>( mExceptionType );//创建一个凭证
    for( io.netty.util.concurrent.Future future : futures )
    {
      future.addListener( this );//为所有请求添加监听器，当所有请求执行结束凭证就能自动设置状态，不用人工设置了
    }
  }

  public Future<V, E> future()
  {
    return mPromise;
  }

  @Override
  public void operationComplete( io.netty.util.concurrent.Future future ) throws Exception
  {
    mLock.lock();//锁定
    try
    {
      boolean existed = mFutures.remove( future );//从列表中删除指定的future，如果没找到说明有问题
      if( !existed )
        throw new RuntimeException();

      if( !future.isSuccess() && !mIsFailed ) //如果future没成功执行并且并未失败
      {
        mIsFailed = true;//失败
        //设置失败
        mPromise.setFailure( future.cause() );
      }
      else if( mFutures.isEmpty() && !mIsFailed )//所有future都已成功完成
        mPromise.setSuccess( null );//设置成功
    }
    finally
    {
      mLock.unlock();//解锁
    }
  }
}
