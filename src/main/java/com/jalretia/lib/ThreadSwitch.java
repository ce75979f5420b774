/*
 * A one-way gate: threads block in waitIfNecessary until some thread calls waitNoLongerNecessary,
 * which wakes them all. The flag starts true and setWait is only ever called with false, so once
 * opened the gate never closes again. The mutex and its condition guard the flag, so a release
 * cannot slip in between a waiter's check and its await.
 */
package com.jalretia.lib;

import com.google.inject.Inject;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class ThreadSwitch
{
    private final ReentrantLock mLock;
    private final Condition mCondition;
    private boolean mWait = true;

    @Inject
    public ThreadSwitch()
    {
        mLock = new ReentrantLock();
        mCondition = mLock.newCondition();
    }

    public void waitNoLongerNecessary()
    {
        setWait(false);
    }

    private void setWait(boolean wait)
    {
        mLock.lock();
        try
        {
            mWait = wait;
            mCondition.signalAll();
        }
        finally
        {
            mLock.unlock();
        }
    }

    public void waitIfNecessary()
    {
        mLock.lock();
        try
        {
            // The loop re-checks the flag after every wakeup, and interrupts are swallowed, so
            // this returns only once the gate is open.
            while(mWait)
            {
                try
                {
                    mCondition.await();

                }
                catch (InterruptedException e) {}
            }
        }
        finally
        {
            mLock.unlock();
        }
    }

    public boolean waitIfNecessary(long timeout)
    {
        mLock.lock();
        try
        {
            if(!mWait)
                return true;

            try
            {
                // Waits at most once. It returns true if signalled within timeout milliseconds and
                // false on timeout or interrupt, without re-checking the flag afterwards.
                return mCondition.await(timeout, TimeUnit.MILLISECONDS);
            }
            catch (InterruptedException ignore)
            {

            }
            return false;
        }
        finally
        {
            mLock.unlock();
        }
    }
}
