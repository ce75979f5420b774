/*
 * Keeps key-value pairs that expire a fixed time after insertion. Each value is wrapped with the
 * clock time of its put. get drops and hides an expired entry when it is accessed, while a
 * PurgeTask scheduled through the ActivityManager at a fixed rate sweeps out the rest. One
 * ReentrantLock guards every access to the backing HashMap.
 */
package com.jalretia.utils;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.activities.ActivityManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class ExpiringCacheMap<K, V>
{
  /**
   * Five minutes in milliseconds, 300000. The injected constructor uses it as both the first delay
   * and the period of the purge task.
   */
  private static final long EVERY_5_MINUTE = 5 * 60 * 1000;
  private final HashMap<K, ValueWrapper<V>> mInternalMap = new HashMap<K, ValueWrapper<V>>();
  private final long              mDurationInMs;
  private final Clock             mClock;
  private final ReentrantLock     mLock;

  /**
   * A non-static inner class, so isExpired reads the owning map's clock and duration.
   */
  private class ValueWrapper<T>
  {
    private final T mValue;
    private final long mInsertTime;
    public ValueWrapper(T value, long insertTime)
    {
      mValue = value;
      mInsertTime = insertTime;
    }

    public T getValue()
    {
      return mValue;
    }

    private boolean isExpired()
    {
      // An entry expires only when elapsed time is strictly greater than the duration. With 1000
      // ms and an insert at 5000, the entry is still live at 6000 and expired at 6001.
      return mClock.now() - mInsertTime > mDurationInMs;
    }
  }


  static class PurgeTask implements Runnable
  {
    private final ExpiringCacheMap mMap;

    public PurgeTask(ExpiringCacheMap map)
    {
      mMap = map;
    }

    @Override
    public void run()
    {
      mMap.purgeMap();
    }
  }

  @Inject
  public ExpiringCacheMap(ActivityManager activityManager, @Assisted long durationInMs)
  {
    this(durationInMs, new ActualClock(), activityManager, EVERY_5_MINUTE);
  }

  public ExpiringCacheMap(long durationInMs, Clock clock, ActivityManager activityManager, long intervalTime)
  {
    mDurationInMs = durationInMs;
    mClock = clock;
    mLock = new ReentrantLock();

    // Scheduling happens in the constructor, so every instance starts its own periodic purge.
    activityManager.scheduleActivityAtFixedRate(new PurgeTask(this), intervalTime, intervalTime);
  }

  public int size()
  {
    mLock.lock();
    try {
      return mInternalMap.size();
    } finally {
      mLock.unlock();
    }
  }

  public void put(K key, V value)
  {
    mLock.lock();
    try {
      ValueWrapper<V> valueWrapper = new ValueWrapper<V>(value, mClock.now());
      // Putting an existing key replaces its wrapper, which restarts that key's expiry time.
      mInternalMap.put(key, valueWrapper);
    } finally {
      mLock.unlock();
    }
  }

  public V get(K key)
  {
    ValueWrapper<V> valueWrapper = null;
    mLock.lock();

    try {
      valueWrapper = mInternalMap.get(key);
    } finally {
      mLock.unlock();
    }

    // The expiry check runs after the lock is released. An expired hit is removed through delete,
    // which takes the lock again.
    if( valueWrapper == null )
      return null;

    if( valueWrapper.isExpired() )
    {
      delete(key);
      return null;
    }

    return valueWrapper.getValue();
  }

  public void delete(K key)
  {
    mLock.lock();
    try {
      mInternalMap.remove(key);
    } finally {
      mLock.unlock();
    }
  }

  public void purgeMap()
  {
    mLock.lock();
    try {
      Iterator<ValueWrapper<V>> iterator = mInternalMap.values().iterator();
      while (iterator.hasNext())
      {
        ValueWrapper<V> value = iterator.next();
        if (value.isExpired())
        {
          iterator.remove();
        }
      }
    } finally {
      mLock.unlock();
    }
  }

  public void purgeWithFilter(Filter<K> filter)
  {
    mLock.lock();
    try {
      Iterator<K> iterator = mInternalMap.keySet().iterator();
      while(iterator.hasNext())
      {
        K key = iterator.next();
        // Removes every key the filter rejects, whether or not its entry has expired.
        if(filter.filterOut(key))
        {
          iterator.remove();
        }
      }
    }  finally {
      mLock.unlock();
    }
  }
}
