/*
 * Caps how many asynchronous operations are pending and runs each one's listener when its future
 * completes. A caller registers a future with waitQueueOperation, which blocks while too many are
 * pending. When the future completes it calls operationComplete here, which drops its entry, wakes
 * a waiter and then runs the caller's listener. waitAllOperations blocks until no futures are
 * pending.
 */
package com.jalretia.powerstore.hsm;

import com.jalretia.lib.Future;
import com.jalretia.lib.FutureListener;

import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FutureListenerQueue implements FutureListener<Object, Exception> {

    private final int                                     CONCURRENT_FS_OPERATIONS = 10;
    /**
     * Pending futures mapped to the listener to run on completion; guarded by mLock.
     */
    private final HashMap<Future, FutureListener>                    mOperationQueue;
    private final Lock     mLock;
    private final Condition                               mCondition;
    
    public FutureListenerQueue() {
	
	mOperationQueue = new HashMap<Future, FutureListener>();
	mLock = new ReentrantLock();
	mCondition = mLock.newCondition();
	
    }
    
    @Override
    public void operationComplete(Future<Object, Exception> result) throws Exception
    {
	
	FutureListener listener;
	mLock.lock();
	try {
	    
	    listener = mOperationQueue.remove(result);
	    
	    // Wakes one thread waiting on the condition, whether it waits for a free slot or for the
	    // map to empty.
	    mCondition.signal();
	    
	} finally {
	    
	    mLock.unlock();
		    
	}
	
	// Execute the listener callback after releasing the lock
	if (listener != null)   
	    listener.operationComplete(result);
	
    }
    
    public void waitQueueOperation(Future result, FutureListener listener) throws InterruptedException {
	
	mLock.lock();
	try {
	    
	    // Waits while more than CONCURRENT_FS_OPERATIONS entries are pending, so an insert happens
	    // at size 10 or less and up to 11 can be pending at once.
	    while ( mOperationQueue.size() > CONCURRENT_FS_OPERATIONS)
		mCondition.await();
	    
	    mOperationQueue.put(result, listener);
	    
	} finally {
	    
	    mLock.unlock();
	    
	}
	
	// Add the future after the mOperationQueue has been updated to prevent
	// false calls of operationComplete
	result.addListener(this);
	
    }
    
    /**
     * Returns once every registered future has completed and been removed from the map.
     */
    public void waitAllOperations() throws InterruptedException {
	
	mLock.lock();
	try {
	    
	    while ( mOperationQueue.isEmpty() == false)
		mCondition.await();
	    
	} finally {
	    
	    mLock.unlock();
	    
	}
	
    }
    
}
