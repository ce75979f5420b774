/*
 * Hands out one lock per identifier string, reusing released lock objects from a deque instead of
 * allocating new ones. The manager lock guards both the map and the deque. lock() registers the
 * caller as a waiter under it, and releaseLock() drops the waiter; once none remain, it unmaps the
 * lock and returns it to the deque.
 */
package com.jalretia.backup.v2;

import com.jalretia.annotations.VisibleForTesting;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

public class BackupStoreLockManager
{
  private final ReentrantLock mManagerLock = new ReentrantLock();
  private final HashMap<String, BackupLockImpl> mLockMap;
  private final ArrayDeque<BackupLockImpl> mLockDequeue;

  public BackupStoreLockManager()
  {
    this(new HashMap<String, BackupLockImpl>(16), new ArrayDeque<BackupLockImpl>());
  }

  public @VisibleForTesting BackupStoreLockManager(HashMap<String, BackupLockImpl> lockMap,
      ArrayDeque<BackupLockImpl> lockDequeue) {
    mLockMap = lockMap;
    mLockDequeue = lockDequeue;
  }

  public BackupLock lock(final String lockIdentifier)
  {
    boolean locked = false;
    BackupLockImpl lock;

    mManagerLock.lock();
    try
    {
      if (mLockMap.containsKey(lockIdentifier))
        lock = mLockMap.get(lockIdentifier);
      else
      {
        if(!mLockDequeue.isEmpty())
        {
          lock = mLockDequeue.pop();
          lock.reset(lockIdentifier);
        }
        else
          lock = new BackupLockImpl(this, lockIdentifier);

        mLockMap.put(lockIdentifier, lock);
        lock.lock();
        locked = true;
      }
      lock.addWaiter();
    }
    finally
    {
      mManagerLock.unlock();
    }

    // A caller that found an existing lock blocks on it only after the manager lock is released,
    // so its wait never stalls other identifiers.
    if(!locked)
      lock.lock();

    return lock;
  }

  public void releaseLock(BackupLockImpl lock)
  {
    mManagerLock.lock();
    String objectString = lock.getObjectString();
    try
    {
      // Releasing an identifier that is no longer mapped, such as a release after the last waiter
      // has left, throws.
      if(!mLockMap.containsKey(objectString))
        throw new RuntimeException("Asked to release a non-existing lock: "+objectString);

      lock.removeWaiter();
      if(!lock.hasWaiters())
      {
        mLockMap.remove(objectString);
        mLockDequeue.push(lock);
      }
    }
    finally
    {
      mManagerLock.unlock();
    }
  }
}
