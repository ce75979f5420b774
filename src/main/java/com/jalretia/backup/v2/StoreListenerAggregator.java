/*
 * Passes each store event on to every registered listener, in registration order, since a
 * LinkedHashSet keeps insertion order. A read-write lock lets several events be dispatched at
 * once, while registration and removal wait for exclusive access, so the set never changes during
 * a dispatch.
 */
package com.jalretia.backup.v2;

import com.google.inject.Inject;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class StoreListenerAggregator implements StoreListener
{
  /**
   * Because this is a set, registering the same listener twice still delivers each event to it
   * only once.
   */
  private final Set<StoreListener> mListeners = new LinkedHashSet<>();
  private final Lock mReadLock;
  private final Lock mWriteLock;

  @Inject
  public StoreListenerAggregator()
  {
    final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    mReadLock = lock.readLock();
    mWriteLock = lock.writeLock();
  }

  @Override
  public void handleAccountEvent(
      final StoreEvent event, final ZimbraId zimbraId
  ) {
    mReadLock.lock();
    try
    {
      // Listeners run while the read lock is held. A listener that registers or unregisters from
      // inside its callback would therefore block on the write lock, because a
      // ReentrantReadWriteLock cannot upgrade a read lock.
      for (StoreListener listener: mListeners) {
        listener.handleAccountEvent(event, zimbraId);
      }
    }
    finally
    {
      mReadLock.unlock();
    }
  }

  @Override
  public void handleItemEvent(
      final StoreEvent event, final ZimbraItemId zimbraItemId
  ) {
    mReadLock.lock();
    try
    {
      for (StoreListener listener: mListeners) {
        listener.handleItemEvent(event, zimbraItemId);
      }
    }
    finally
    {
      mReadLock.unlock();
    }
  }

  @Override
  public void handleDigestEvent(
      final StoreEvent event, final String name
  ) {
    mReadLock.lock();
    try
    {
      for (StoreListener listener: mListeners) {
        listener.handleDigestEvent(event, name);
      }
    }
    finally
    {
      mReadLock.unlock();
    }
  }

  public void registerListener(StoreListener listener)
  {
    mWriteLock.lock();
    try {
      mListeners.add(listener);
    }
    finally
    {
      mWriteLock.unlock();
    }
  }

  public void unregisterHandle(StoreListener listener)
  {
    mWriteLock.lock();
    try {
      mListeners.remove(listener);
    }

    finally
    {
      mWriteLock.unlock();
    }
  }
}
