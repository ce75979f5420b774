/*
 * Runs on the activity manager and turns a batch of raw mailbox changes into folder notifications
 * for each device. For every observer of the mailbox's account, NotableChangesProcessor narrows
 * the changes to changed folders among those the observer tracks. The non-empty results go to
 * ChangesCollector.notifyFilteredChange in one map. After the initial batch, run keeps draining
 * the listener with popChanges until an empty list comes back, which is also what lets the
 * listener schedule its next task.
 */
package com.jalretia.mobile.v2.engine.notifier;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.NotableChangesProcessor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.openzal.zal.ItemChange;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Utils;

public class ChangesNotificationActivity implements Runnable
{
  private final ChangesCollector mChangesCollector;
  private final NotableChangesProcessor mNotableChangesProcessor;
  private final Mailbox mMailbox;
  private final List<ItemChange> mItemChange;
  private final ChangesListener mChangesListener;

  @Inject
  public ChangesNotificationActivity(
      ChangesCollector changesCollector,
      NotableChangesProcessor notableChangesProcessor,
      @Assisted Mailbox mailbox,
      @Assisted List<ItemChange> itemChange,
      @Assisted ChangesListener changesListener
  )
  {
    mChangesCollector = changesCollector;
    mNotableChangesProcessor = notableChangesProcessor;
    mMailbox = mailbox;
    mItemChange = itemChange;
    mChangesListener = changesListener;
  }

  @Override
  public void run()
  {
    reportChanges(mItemChange);
    List<ItemChange> furtherChanges = mChangesListener.popChanges();
    // The loop ends on the first empty pop. That pop also resets the listener's task flag, so the
    // next change starts a new activity.
    while (!furtherChanges.isEmpty())
    {
      reportChanges(furtherChanges);
      furtherChanges = mChangesListener.popChanges();
    }
  }

  private void reportChanges(List<ItemChange> itemChangeList)
  {
    try
    {
      String accountId = mMailbox.getAccountId();
      // The collector returns a new map built under its lock, so the filtering below runs without
      // holding that lock.
      Map<ObserverKey, TrackChangesInfo> observers = mChangesCollector.getObserverForAccount(
          accountId
      );
      Map<ObserverKey, List<ItemId>> observersToNotify = new HashMap<>();
      for (Map.Entry<ObserverKey, TrackChangesInfo> observerKeyEntry : observers.entrySet())
      {
        List<ItemId> itemIds = mNotableChangesProcessor.filterFoldersWithChanges(
            mMailbox,
            observerKeyEntry.getKey().getDeviceId(),
            itemChangeList,
            observerKeyEntry.getValue().getFoldersToTrack(),
            observerKeyEntry.getValue().getContext()
        );
        // Observers with no matching folders are left out and receive no notification for this
        // batch.
        if (!itemIds.isEmpty())
        {
          observersToNotify.put(observerKeyEntry.getKey(), itemIds);
        }
      }
      mChangesCollector.notifyFilteredChange(observersToNotify);
    }
    catch (Throwable ex)
    {
      ZELog.mobile.err("Error reporting changes to device: " + Utils.exceptionToString(ex));
    }
  }
}
