/*
 * Null-object ActionFactoryWithSyncState: every method that returns an Action builds a new
 * EmptyAction and ignores all its arguments, and the changes probe always reports that nothing has
 * changed. A caller can plug it in wherever a sync-state factory is required but no per-collection
 * work should be built. No fields are kept, so the methods may be called in any order and any
 * number of times.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.EmptyAction;

import org.jetbrains.annotations.Nullable;

/**
 * Holds no state; each call hands out a new instance instead of a shared one.
 */
public class EmptyActionFactoryWithSyncState implements ActionFactoryWithSyncState
{
  @Override public Action StoreRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override public Action ClearRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override public Action createCollectionSyncAction()
  {
    return new EmptyAction();
  }

  @Override public Action createChangeMailAction(ItemId itemId, MailCommandData mailCommandData)
  {
    return new EmptyAction();
  }

  @Override public Action createWriteSyncStateAction()
  {
    return new EmptyAction();
  }

  /**
   * Built as an anonymous class rather than an EmptyAction because a ChangesProbe, not an Action,
   * must be returned.
   */
  @Override public ChangesProbe createChangesProbe()
  {
    return new ChangesProbe()
    {
      @Override public boolean hasChanges()
      {
        // Hard-wired false, so a caller that polls this probe never sees pending changes.
        return false;
      }
    };
  }

  @Override public Action createEncodeUpdatedSyncStateAction()
  {
    return new EmptyAction();
  }

  @Override public Action createEncodeOldSyncStateAction()
  {
    return new EmptyAction();
  }

  @Override public Action createFetch(String serverId)
  {
    return new EmptyAction();
  }

  /**
   * moveInTrash is ignored along with serverId, so both delete modes yield the same result.
   */
  @Override public Action createDeleteItem(String serverId, boolean moveInTrash)
  {
    return new EmptyAction();
  }

  @Override public Action createChangeContactAction(ItemId itemId, ContactCommandData contactCommandData)
  {
    return new EmptyAction();
  }

  @Override public Action createAddContactAction(String folderServerId, ContactCommandData contactCommandData)
  {
    return new EmptyAction();
  }

  /**
   * windowSize is ignored, whether null or not.
   */
  @Override public Action createWindowSizeCounterNotifier(@Nullable Integer windowSize)
  {
    return new EmptyAction();
  }

  @Override public Action createChangeCalendarAction(ItemId itemId, CalendarCommandData calendarCommandData)
  {
    return new EmptyAction();
  }

  @Override public Action createChangeTaskAction(ItemId itemId, TaskCommandData taskCommandData)
  {
    return new EmptyAction();
  }

  @Override public Action createAddCalendarAction(
    String folderId,
    CalendarCommandData calendarCommandData
  )
  {
    return new EmptyAction();
  }

  @Override public Action createAddTaskAction(String folderId, TaskCommandData taskCommandData)
  {
    return new EmptyAction();
  }

  /**
   * Neither the collection nor the aggregator is touched, so nothing is registered with the
   * aggregator.
   */
  @Override public Action createCollectionSyncPointOfFailure(SyncCollection syncCollection, ActionAggregator aggregator)
  {
    return new EmptyAction();
  }

  /**
   * Like the other Action builders, returns a fresh EmptyAction.
   */
  @Override public Action createClearPendingChangesAction()
  {
    return new EmptyAction();
  }
}
