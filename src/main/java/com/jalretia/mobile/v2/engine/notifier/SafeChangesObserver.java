/*
 * Wraps a ChangesObserver so that every call to it runs under one per-instance ReentrantLock.
 * After the final events onChange, onAbort and onTimeout, it unregisters its key from the
 * ChangesPublisher. The unregister sits in finally, so it happens even when the wrapped call
 * throws, and it runs while the lock is still held.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SafeChangesObserver implements ChangesObserver
{
  private final ChangesPublisher mChangesPublisher;
  private final ChangesObserver mChangesObserver;
  private final ObserverKey mKey;
  private final Lock        mLock;

  public SafeChangesObserver(
    ChangesPublisher changesPublisher,
    ChangesObserver changesObserver,
    ObserverKey key )
  {
    mChangesPublisher = changesPublisher;
    mChangesObserver = changesObserver;
    mKey = key;
    // Reentrant, so a wrapped callback that calls back into this wrapper on the same thread does
    // not deadlock.
    mLock = new ReentrantLock();
  }

  @Override
  public void onChange( List<ItemId> folderChanges )
  {
    mLock.lock();
    try
    {
      mChangesObserver.onChange( folderChanges );
    }
    finally
    {
      // One delivered change ends this observer's registration.
      mChangesPublisher.unregister( mKey );
      mLock.unlock();
    }
  }

  @Override
  public void onPreviousChanges( List<ItemId> folderChanges ) throws Exception
  {
    mLock.lock();
    try
    {
      // Earlier changes are passed on without unregistering, so the observer stays registered for
      // later ones.
      mChangesObserver.onPreviousChanges( folderChanges );
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public boolean hasCollection( ItemId collectionId )
  {
    mLock.lock();
    try
    {
      return mChangesObserver.hasCollection( collectionId );
    }
    finally
    {
      mLock.unlock();
    }
  }

  @Override
  public void onAbort()
  {
    mLock.lock();
    try
    {
      mChangesObserver.onAbort();
    }
    finally
    {
      mChangesPublisher.unregister( mKey );
      mLock.unlock();
    }
  }

  @Override
  public void onTimeout()
  {
    mLock.lock();
    try
    {
      mChangesObserver.onTimeout();
    }
    finally
    {
      mChangesPublisher.unregister( mKey );
      mLock.unlock();
    }
  }

  @Override
  public void onPostRegistration()
  {
    mLock.lock();
    try
    {
      mChangesObserver.onPostRegistration();
    }
    finally
    {
      mLock.unlock();
    }
  }
}
