/*
 * Groups per-user DbStoreEventQueueListener instances into a fixed number of partitions, keyed by
 * user id modulo the partition count. It also schedules a SaveOnDbTimerTask that flushes one
 * partition every 8 seconds. start creates the partition maps and the timer, so handlers can only
 * be added after start. stop flushes every listener and drops all partitions.
 */
package com.jalretia.newchat.db;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.lib.switches.Service;
import com.jalretia.newchat.listener.DbStoreEventQueueListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

@Singleton
public class ChatDbTimerPartitions implements Service
{
  /**
   * One map per partition from user id to listener; the list stays empty until start fills it.
   */
  private final List<Map<Integer, DbStoreEventQueueListener>> mDbHandlers;
  private final long EVERY_8_SECONDS = 8L * 1000L;

  /**
   * Default partition count used by the injected constructor.
   */
  private static final int PARTITIONS = 4;
  private final int mPartitions;
  private final SaveOnDbTimerTaskFactory mTimerFactory;
  private final ActivityManager mActivityManager;

  @Inject
  public ChatDbTimerPartitions(SaveOnDbTimerTaskFactory timerFactory, ActivityManager activityManager)
  {
    this(timerFactory, activityManager, PARTITIONS);
  }

  public ChatDbTimerPartitions(SaveOnDbTimerTaskFactory timerFactory,
                               ActivityManager activityManager,
                               int partitions)
  {
    mTimerFactory = timerFactory;
    mActivityManager = activityManager;
    // The capacity only sizes the list; the maps themselves are added in start.
    mDbHandlers = new ArrayList<Map<Integer, DbStoreEventQueueListener>>(partitions);
    mPartitions = partitions;
  }

  /**
   * Schedules through ActivityManager with the same value as both initial delay and period.
   */
  private void setupSaveOnDbTimer(final TimerTask timerTask, long everyTotMs) {
    mActivityManager.scheduleActivityAtFixedRate(new Runnable()
    {
      @Override
      public void run()
      {
        timerTask.run();
      }
    }, everyTotMs, everyTotMs);
  }

  /**
   * The partition is the id modulo the count: with 4 partitions, id 10 goes to partition 2. An
   * existing listener with the same id is replaced.
   */
  public void addDbEventsHandler(int id, DbStoreEventQueueListener eventQueueListener) {
    Map<Integer, DbStoreEventQueueListener> partition = mDbHandlers.get(id % mPartitions);
    partition.put(id, eventQueueListener);
  }

  public Set<Integer> keySet(int partition)
  {
    // Returns an empty set for an index that has no map, as before start or after stop, so the
    // timer task then finds nothing to flush.
    if (mDbHandlers.size() < partition+1) {
      return Collections.emptySet();
    }
    return mDbHandlers.get(partition).keySet();
  }

  /**
   * Returns null when no listener is registered for the id.
   */
  public DbStoreEventQueueListener get(int userId) {
    return mDbHandlers.get(userId % mPartitions).get(userId);
  }

  public void clear() {
      for (Map<Integer, DbStoreEventQueueListener> map : mDbHandlers) {
          map.clear();
      }
  }

  @Override
  public void start()
    throws Service.ServiceStartException
  {
    for (int i = 0; i < mPartitions; i++)
    {
      mDbHandlers.add(new HashMap<Integer, DbStoreEventQueueListener>());
    }
    // The task receives this object and the count so it can walk the partitions in turn.
    TimerTask timerTask = mTimerFactory.createTimerTask(this, mPartitions);
    setupSaveOnDbTimer(timerTask, EVERY_8_SECONDS);
  }

  @Override
  public void stop()
  {
    for (Map<Integer, DbStoreEventQueueListener> partition : mDbHandlers)
    {
      for (DbStoreEventQueueListener listener : partition.values())
      {
        // Writes each listener's pending events before the partitions are discarded.
        listener.storeEventsOnDb();
      }
    }
    mDbHandlers.clear();
  }

}
