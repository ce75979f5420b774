/*
 * Collects Netty futures into one Promise that completes after every added future has finished and
 * the set has been closed by future(). add registers a future and attaches this object as its
 * listener. operationComplete removes each finished future and records any failure. Whichever of
 * future() and the last completion happens second settles the promise. Unlike FutureAggregator, a
 * failure does not settle the promise early: it fails with a generic RuntimeException only after
 * all futures finish. One ReentrantLock guards the list and both flags.
 */
package com.jalretia.lib;

import com.jalretia.lib.vfs.Null;

import java.util.ArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FutureCombiner implements FutureListener
{
  private final ArrayList<io.netty.util.concurrent.Future> mFutures;
  private       Promise<Null, Exception>                   mPromise;
  private boolean mIsFailed = false;
  private final Lock mLock;
  private boolean mReady;

  public FutureCombiner()
  {
    mFutures = new ArrayList<io.netty.util.concurrent.Future>();//创建结果容器
    mPromise = new Promise<Null, Exception>( Exception.class );
    mLock = new ReentrantLock();//重入锁
    mReady = false;
  }

  public Promise<Null, Exception> future()
  {//标记为已准备好，若所有future已完成则设置凭证结果
    mLock.lock();//先锁住再调用
    try
    {
      mReady = true;//已准备好，不能再添加future
      if( mFutures.isEmpty() )
      {//在请求没完成前，列表是不会删除的
        if( ! mIsFailed )
          mPromise.setSuccess( null );//设置成功，用来释放await()
        else
          {
          mPromise.setFailure(
                  new RuntimeException( "At least one future failed" ) );//设置失败，用来释放await()
          }
      }
    }
    finally
    {
      mLock.unlock();//解锁
    }
    return mPromise;
  }

  public boolean isReady()
  {
    mLock.lock();
    try
    {
      return mReady;
    }
    finally
    {
      mLock.unlock();
    }
  }

  public boolean isEmpty()
  {
    mLock.lock();
    try
    {
      return mFutures.isEmpty();//返回是否容量为0
    }
    finally
    {
      mLock.unlock();//解锁
    }
  }

  public void add( io.netty.util.concurrent.Future future)
  {
    mLock.lock();
    try
    {
      if( mReady )//已准备好时抛出异常
        throw new RuntimeException( "It's not possible to add more futures" );

      // The future goes into the list before the listener is attached, because a future that is
      // already done may call operationComplete right away and must find itself there. The
      // reentrant lock lets that call take the lock again on the same thread.
      mFutures.add( future );//将参数future保存到列表中，后面会对列表进行保护
      future.addListener( this );//设置监听器，当请求有结果就会回调
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public void operationComplete( io.netty.util.concurrent.Future future ) throws Exception
  {
    mLock.lock();
    try
    {
      boolean existed = mFutures.remove( future );//在列表中删除future，如果没有需要抛出异常
      if( !existed )
        throw new RuntimeException();

      if( !future.isSuccess() )//future失败时标记为失败
        mIsFailed = true;
                                              //列表中是否还有元素
      if( mReady && mFutures.isEmpty() )
      {//在请求没完成前，列表是不会删除的
        if( !mIsFailed )
          mPromise.setSuccess( null );//设置成功，用来释放await()
        else
          {
          mPromise.setFailure(
                  new RuntimeException( "At least one future failed" ) );//设置失败，用来释放await()
          }

      }
    }
    finally
    {
      mLock.unlock();
    }
  }

  public boolean checkIntegrity()//检查完整性
  {
    mLock.lock();
    try
    {
      // True only when the combiner was closed, every future has finished, and the promise's
      // outcome agrees with the failure flag.
      return     mReady
              && mFutures.isEmpty()
              && mPromise.isDone()
              && mPromise.isSuccess() == ! mIsFailed;
    }
    finally
    {
      mLock.unlock();
    }
  }
}
