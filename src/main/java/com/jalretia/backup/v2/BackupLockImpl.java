/*
 * Per-object lock handed out by a BackupStoreLockManager. It holds a ReentrantLock, the object
 * string it guards, and a count of waiting threads. unlock frees the ReentrantLock and then passes
 * this instance back to the manager.
 */
package com.jalretia.backup.v2;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

public class BackupLockImpl implements BackupLock
{
  private final BackupStoreLockManager mBackupStoreLockManager;
  private String mObjectString;
  private final ReentrantLock mLock;
  /**
   * Atomic, so waiters can be added and removed from threads that do not hold mLock.
   */
  private final AtomicInteger mWaiters = new AtomicInteger(0);

  public BackupLockImpl(BackupStoreLockManager backupStoreLockManager, String objectString)
  {
    mBackupStoreLockManager = backupStoreLockManager;
    mObjectString = objectString;
    mLock = new ReentrantLock();
  }

  public void lock()
  {
    mLock.lock();
  }

  /**
   * Reassigns the guarded object string, then throws if any waiter is still counted.
   */
  public void reset(String objectString)
  {
    mObjectString = objectString;
    if ( mWaiters.get()!=0 )
    {
      throw new RuntimeException();
    }
  }

  public String getObjectString()
  {
    return mObjectString;
  }

  public void unlock()
  {
    mLock.unlock();
    mBackupStoreLockManager.releaseLock(this);
  }

  public boolean hasWaiters()
  {
    return mWaiters.get()>0;
  }

  public void addWaiter() {
    mWaiters.incrementAndGet();
  }

  public void removeWaiter() {
    mWaiters.decrementAndGet();
  }

  @Override
  protected void finalize() throws Throwable
  {
    super.finalize();
    // Raises an error when the object is collected while still locked.
    if ( mLock.isLocked() )
    {
      throw new RuntimeException( "" );
    }
  }
}
