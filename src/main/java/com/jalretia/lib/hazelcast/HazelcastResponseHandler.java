/*
 * Waits for one reply message and hands it back as a Future. onMessage stores the received
 * Container under the lock and signals the condition. getResponse returns at once if a reply is
 * already stored. Otherwise it waits on the condition up to the timeout and settles the future
 * with the reply, a TimeoutException, or the InterruptedException.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.Message;
import com.hazelcast.core.MessageListener;
import com.jalretia.lib.Container;
import com.jalretia.lib.Future;
import com.jalretia.lib.UncheckedPromise;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class HazelcastResponseHandler implements MessageListener<Container>
{

	private final Lock mLock;
	private final Condition mCondition;
	Container mResponse = null;

	public HazelcastResponseHandler()
	{
		mLock = new ReentrantLock();
		mCondition = mLock.newCondition();
	}

  public Future<Container, Exception> getResponse()
  {
    return getResponse( 5000 );
  }

	public Future<Container, Exception> getResponse( long timeout )
	{
		UncheckedPromise<Container> future = new UncheckedPromise<Container>();
		if( mResponse != null )
		{
			future.setSuccess( mResponse );
			return future;
		}
		mLock.lock();
		try
		{
			// This check under the lock catches a reply stored between the unlocked check and
			// taking the lock, so the wait is skipped.
			if( mResponse == null )
				mCondition.await( timeout, TimeUnit.MILLISECONDS );
			if( mResponse != null )
			{
				future.setSuccess( mResponse );
			}
			else
			{
				future.setFailure( new TimeoutException() );
			}
		}
		catch( InterruptedException e )
		{
			future.setFailure( e );
		}
		finally
		{
			mLock.unlock();
		}
		return future;
	}

	@Override
	public void onMessage( Message<Container> message )
	{
		mLock.lock();
		try
		{
			mResponse = message.getMessageObject();
			mCondition.signal();
		}
		finally
		{
			mLock.unlock();
		}
	}

}
