/*
 * Supplies a sync-state action factory that does almost nothing. Most methods return an
 * EmptyAction, and the changes probe always answers false. The failure hook returns the aggregator
 * it was given. Only createEncodeOldSyncStateAction produces output: a CollectionSyncEvent built
 * from the stored key and folder id, with Success status and Unknown item type. Equality and
 * hashing depend only on those two strings, so instances built from the same folder and key are
 * interchangeable as map keys or set members.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.as.events.CollectionSyncEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.ContactCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.MailCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncCollection;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.ActionAggregator;
import com.jalretia.mobile.v2.engine.actions.ActionContainer;
import com.jalretia.mobile.v2.engine.actions.EmptyAction;

import org.jetbrains.annotations.Nullable;

public class HandleWrongRequestsActionFactoryWithSyncState implements ActionFactoryWithSyncState
{
  /**
   * Read only by createEncodeOldSyncStateAction, equals and hashCode; the constructor does not
   * check it, so it may be null.
   */
  private final String mFolderId;
  /**
   * Passed as the first argument of the emitted CollectionSyncEvent, ahead of the folder id; may
   * be null, which equals and hashCode handle.
   */
  private final String mSyncStateKey;

  public HandleWrongRequestsActionFactoryWithSyncState(String folderId, String syncStateKey)
  {
    mFolderId = folderId;
    mSyncStateKey = syncStateKey;
  }

  @Override
  public Action StoreRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override
  public Action ClearRemoteInformation()
  {
    return new EmptyAction();
  }

  @Override
  public Action createCollectionSyncAction()
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeMailAction(ItemId itemId, MailCommandData mailCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createWriteSyncStateAction()
  {
    return new EmptyAction();
  }

  @Override
  public ChangesProbe createChangesProbe()
  {
    // The anonymous probe ignores all state and always returns false, so any caller that asks this
    // factory for pending changes sees none.
    return new ChangesProbe()
    {
      @Override
      public boolean hasChanges() { return false; }
    };
  }

  @Override
  public Action createEncodeUpdatedSyncStateAction()
  {
    return new EmptyAction();
  }

  @Override
  public Action createEncodeOldSyncStateAction()
  {
    // Argument order is sync key, then folder id. Success and ItemType.Unknown are fixed, so the
    // event never depends on the request content.
    return new ActionContainer(
      new CollectionSyncEvent(
        mSyncStateKey,
        mFolderId,
        SyncStatus.Success,
        ItemType.Unknown
      )
    );
  }

  @Override
  public Action createFetch(String serverId)
  {
    return new EmptyAction();
  }

  @Override
  public Action createDeleteItem(String serverId, boolean moveInTrash)
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeContactAction(ItemId itemId, ContactCommandData contactCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddContactAction(String clientId, ContactCommandData contactCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createWindowSizeCounterNotifier(@Nullable Integer windowSize)
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeCalendarAction(ItemId itemId, CalendarCommandData calendarCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createChangeTaskAction(ItemId itemId, TaskCommandData taskCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddCalendarAction(String value, CalendarCommandData calendarCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createAddTaskAction(String value, TaskCommandData taskCommandData)
  {
    return new EmptyAction();
  }

  @Override
  public Action createCollectionSyncPointOfFailure(SyncCollection collection, ActionAggregator actionAggregator)
  {
    // Returns the caller's own aggregator instead of a new action, so the actions it already holds
    // remain the result when a collection fails.
    return actionAggregator;
  }

  @Override
  public Action createClearPendingChangesAction()
  {
    return new EmptyAction();
  }

  @Override
  public boolean equals(Object o)
  {
    if( this == o ) return true;
    if( o == null || getClass() != o.getClass() ) return false;

    HandleWrongRequestsActionFactoryWithSyncState that = (HandleWrongRequestsActionFactoryWithSyncState) o;

    // Null-safe comparison: two null folder ids count as equal, and a null id never equals a
    // non-null one.
    if( mFolderId != null ? !mFolderId.equals(that.mFolderId) : that.mFolderId != null )
      return false;
    if( mSyncStateKey != null ? !mSyncStateKey.equals(that.mSyncStateKey) : that.mSyncStateKey != null )
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Each null field adds 0, which matches equals treating two nulls as equal. For example, both
    // fields null gives 31 * 0 + 0 = 0.
    int result = mFolderId != null ? mFolderId.hashCode() : 0;
    result = 31 * result + (mSyncStateKey != null ? mSyncStateKey.hashCode() : 0);
    return result;
  }
}
