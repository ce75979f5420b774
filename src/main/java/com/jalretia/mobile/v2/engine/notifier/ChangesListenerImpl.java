/*
 * Buffers mailbox item changes and batches them into ChangesNotificationActivity runs.
 * notifyChanges appends each change and schedules an ActivityTask only when no task is
 * outstanding. That task hands the buffered changes to a new activity, which calls popChanges
 * until it gets an empty list. The empty pop clears mTaskCreated, so the next change schedules a
 * fresh task. mLock guards the buffer and the flag together so the two stay consistent.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.jalretia.lib.activities.ActivityManager;
import com.jalretia.mobile.properties.MobileProperties;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.openzal.zal.ItemChange;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.MailboxSessionProxy;

public class ChangesListenerImpl implements ChangesListener
{
  /**
   * Delay in milliseconds, used when instant notification is enabled.
   */
  private final static long DEFAULT_WAITING_TIME = 150;

  private final ActivityManager mActivityManager;
  private final MailboxManager mMailboxManager;
  private final ChangesNotificationActivityFactory mChangesNotificationActivityFactory;
  private final MobileProperties mMobileProperties;
  private final AtomicBoolean mTaskCreated;
  private final List<ItemChange> mChanges;
  private final ReentrantLock mLock;
  private MailboxSessionProxy mSessionProxy;

  @Inject
  public ChangesListenerImpl(
      ActivityManager activityManager,
      MailboxManager mailboxManager,
      ChangesNotificationActivityFactory changesNotificationActivityFactory,
      MobileProperties mobileProperties)
  {
    mActivityManager = activityManager;
    mMailboxManager = mailboxManager;
    mChangesNotificationActivityFactory = changesNotificationActivityFactory;
    mMobileProperties = mobileProperties;
    mTaskCreated = new AtomicBoolean(false);
    mChanges = Collections.synchronizedList(new ArrayList<ItemChange>());
    mLock = new ReentrantLock();
  }

  @Override
  public void setStoreContext(MailboxSessionProxy sessionProxy)
  {
    mSessionProxy = sessionProxy;
  }

  public MailboxSessionProxy getStoreContext()
  {
    return mSessionProxy;
  }

  public void sessionClosed()
  {

  }

  public void notifyChanges(
          long mboxId,
          ItemChange itemChange)
  {
    mLock.lock();
    boolean newTaskCreated;
    try
    {
      mChanges.add(itemChange);
      // Only the first change since the last drain schedules a new task;
      // later ones are picked up by the pending task.
      newTaskCreated = mTaskCreated.compareAndSet(false, true);
    }
    finally
    {
      mLock.unlock();
    }

    long executionDelay = DEFAULT_WAITING_TIME;
    // The configured latency is in seconds. For example, a latency of 30 becomes a delay of 30000
    // ms.
    if( !mMobileProperties.isInstantNotification() )
    {
      executionDelay = mMobileProperties.getNotificationLatency() * 1000L;
    }
    // Scheduling happens after the lock is released. The mailbox is resolved from the id that the
    // change arrived with.
    if (newTaskCreated)
    {
      Mailbox mailbox = mMailboxManager.getMailboxById(mboxId);
      mActivityManager.scheduleActivity(new ActivityTask(mailbox, this), executionDelay);
    }
  }

  @Override
  public List<ItemChange> popChanges()
  {
    mLock.lock();
    try
    {
      // Copy and clear happen under the lock, so a change added concurrently ends up in either
      // this batch or the next one. Only an empty pop resets the flag, which keeps it set while an
      // activity is still draining.
      List<ItemChange> changes = new ArrayList<>(mChanges);
      mChanges.clear();
      if (changes.isEmpty())
      {
        mTaskCreated.set(false);
      }
      return changes;
    }
    finally
    {
      mLock.unlock();
    }

  }

  private class ActivityTask implements Runnable
  {
    private final Mailbox mMailbox;
    private final ChangesListener mChangesListener;

    public ActivityTask(Mailbox mailbox, ChangesListener listener)
    {
      mMailbox = mailbox;
      mChangesListener = listener;
    }

    @Override
    public void run()
    {
      mLock.lock();
      try
      {
        // The snapshot is taken and the buffer cleared under one lock hold, so no change can land
        // between the copy and the clear and be lost.
        mActivityManager.addActivity(mChangesNotificationActivityFactory.create(mMailbox, new ArrayList<>(mChanges), mChangesListener));
        mChanges.clear();
      }
      finally
      {
        mLock.unlock();
      }
    }
  }
}
