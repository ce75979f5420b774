/*
 * Supplies the appointment or task changes of one folder, each as an iterator of ItemInfo. New and
 * modified items are taken from the folder's items and passed through a filter chain that ends at
 * the caller's base filter. Deleted items combine the deletion strategy with known items that
 * moved to another folder. Soft-deleted items are known items of the folder that the time window
 * now excludes. Subclasses change only the extra filter for new items.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;
import com.jalretia.utils.IteratorAggregator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

/**
 * Supplies new, modified, deleted and soft-deleted appointments or tasks of one calendar folder.
 * The time window applies to the end of the event, not to the item's date: a recurring event
 * always stays, and a known event that ended before the window is soft deleted.
 */
public class CalendarItemProvider implements ItemProvider
{
  protected final Mailbox           mMailbox;
  protected final SyncStateReadable mSyncState;
  protected final OperationContext  mZContext;
  protected final Context           mContext;
  private final   DeletedItemsStrategy mDeletedItemsStrategy;
  private final   Clock             mClock;
  /**
   * The time window. When it is 0 or less, no window filtering is done.
   */
  private final   long              mTimeWindow;
  private final   Filter<ItemInfo>  mFilterBase;

  public CalendarItemProvider(
    Mailbox mailbox,
    SyncStateReadable syncState,
    DeletedItemsStrategy deletedItemsStrategy,
    OperationContext zContext,
    Clock clock,
    long timeWindow,
    Filter<ItemInfo> filterBase,
    Context context
  )
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mDeletedItemsStrategy = deletedItemsStrategy;
    mZContext = zContext;
    mClock = clock;
    mTimeWindow = timeWindow;
    mFilterBase = filterBase;
    mContext = context;
  }

  /**
   * Extra filter for new items, placed before the base filter; the plain provider adds none.
   */
  protected Filter<ItemInfo> createNewItemsClientFilter()
  {
    return new FilterPassAll<ItemInfo>();
  }

  private List<Item> allItemsOfType()
  {
    // Loads every item of the folder's type in the mailbox. Callers narrow the list to a folder
    // themselves, and each iterator call loads it again.
    return mMailbox.getItemList(mSyncState.getFolderType(), mZContext);
  }

  private List<ItemInfo> itemsInFolder()
  {
    List<ItemInfo> list = new ArrayList<ItemInfo>();
    int folderId = mSyncState.getFolderId().getItemId();
    for( Item item : allItemsOfType() )
    {
      if( item.getFolderId() == folderId )
      {
        // The ItemInfo is built from the item's id, modified sequence and date.
        list.add(new ItemInfo(item.getId(), item.getModifiedSequence(), item.getDate()));
      }
    }
    return list;
  }

  @Override
  public Iterator<ItemInfo> newItemsIterator()
  {
    Filter<ItemInfo> filter = new NewItemsFilter(mSyncState);
    Filter<ItemInfo> windowFilter = new OutOfCalendarWindowFilter();
    Filter<ItemInfo> clientFilter = createNewItemsClientFilter();
    // Filter order is new-items, window, client, base. Every filter shown here consults its child
    // only for items it keeps, so the window check, which loads the calendar item, runs only after
    // the new-items check.
    filter.setChildFilter(windowFilter);
    windowFilter.setChildFilter(clientFilter);
    clientFilter.setChildFilter(mFilterBase);
    return new FilteredItemInfoIterator(filter, itemsInFolder().iterator());
  }

  @Override
  public Iterator<ItemInfo> modifiedItemsIterator()
  {
    // Modified items go through the window too, so an event that has ended before the window is
    // not sent as modified; softdeletedItemsIterator reports it instead.
    Filter<ItemInfo> filter = new ModifiedItemsFilter(mSyncState);
    Filter<ItemInfo> windowFilter = new OutOfCalendarWindowFilter();
    filter.setChildFilter(windowFilter);
    windowFilter.setChildFilter(mFilterBase);
    return new FilteredItemInfoIterator(filter, itemsInFolder().iterator());
  }

  @Override
  public Iterator<ItemInfo> deletedItemsIterator()
  {
    // Known items that now live in another folder count as deleted here, as for contacts.
    List<ItemInfo> moved = new ArrayList<ItemInfo>();
    int folderId = mSyncState.getFolderId().getItemId();
    for( Item item : allItemsOfType() )
    {
      ItemId itemId = mSyncState.getFolderId().subItemId(item.getId());
      // Only items the sync state already knows count, so an item created directly in another
      // folder is not reported here.
      if( item.getFolderId() != folderId && mSyncState.hasItem(itemId) )
      {
        moved.add(new ItemInfo(item.getId(), item.getModifiedSequence(), item.getDate()));
      }
    }
    // The strategy's deletions come first, followed by the moved items.
    return new IteratorAggregator<ItemInfo>(mDeletedItemsStrategy.deletedItemsIterator(), moved.iterator());
  }

  @Override
  public Iterator<ItemInfo> softdeletedItemsIterator()
  {
    // Known items of the folder whose event ended before the window.
    List<ItemInfo> known = new ArrayList<ItemInfo>();
    for( ItemInfo itemInfo : itemsInFolder() )
    {
      if( mSyncState.hasItem(mSyncState.getFolderId().subItemId(itemInfo.itemId)) )
      {
        known.add(itemInfo);
      }
    }
    // The negated window filter keeps exactly the known items the window filter would drop. With a
    // window of 0 or less, no item is soft deleted.
    Filter<ItemInfo> inWindow = new com.jalretia.lib.filters.FilterNot<ItemInfo>(new OutOfCalendarWindowFilter());
    return new FilteredItemInfoIterator(inWindow, known.iterator());
  }

  /**
   * Filters out events that ended before now minus the time window. A window of 0 or less and a
   * recurring event keep the item; the child filter decides for the others.
   */
  private class OutOfCalendarWindowFilter implements Filter<ItemInfo>
  {
    private final long mMinTime;
    private Filter<ItemInfo> mChildFilter = new FilterPassAll<ItemInfo>();

    OutOfCalendarWindowFilter()
    {
      // The cutoff is computed once when the filter is built, so every item of one iterator is
      // judged against the same time. For example, now 1,000,000 with a window of 600,000 gives a
      // cutoff of 400,000.
      mMinTime = mClock.now() - mTimeWindow;
    }

    @Override
    public boolean filterOut(ItemInfo itemInfo)
    {
      if( mTimeWindow > 0 )
      {
        // The calendar item is fetched for every item checked, but only when the window is
        // enabled.
        CalendarItem calendarItem = mMailbox.getCalendarItemById(mZContext, itemInfo.itemId);
        // With a cutoff of 400,000, a non-recurring event ending at 300,000 is filtered out, while
        // an event ending at 500,000, or any recurring event, goes on to the child filter.
        if( !calendarItem.isRecurring() && calendarItem.getEndTime() < mMinTime )
        {
          return true;
        }
      }
      return mChildFilter.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ItemInfo> filter)
    {
      mChildFilter = filter;
    }
  }
}
