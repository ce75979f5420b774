/*
 * Calendar provider for iOS clients that changes only the extra filter for new items. That filter
 * combines a declined check with either a sequence-below-1 check or an accepted-or-tentative
 * check. Modified, deleted and soft-deleted items behave as in CalendarItemProvider.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterAnd;
import com.jalretia.lib.filters.FilterOr;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

/**
 * Calendar provider for iOS clients: new events skip cancelled meetings, and events still at
 * sequence 0 whose own answer is neither accepted nor tentative, as the iOS ping filter does.
 */
public class CalendarItemProviderForIos extends CalendarItemProvider
{
  private final FilterFactory mFilterFactory;

  public CalendarItemProviderForIos(
    FilterFactory filterFactory,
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
    super(mailbox, syncState, deletedItemsStrategy, zContext, clock, timeWindow, filterBase, context);
    mFilterFactory = filterFactory;
  }

  @Override
  protected Filter<ItemInfo> createNewItemsClientFilter()
  {
    // Built again on each newItemsIterator call, from the provider's mailbox and operation
    // context.
    FilterDeclined filterDeclined = mFilterFactory.createFilterDeclined(mMailbox, mZContext);
    // A limit of 1 means the sequence check applies to items still at sequence 0.
    Filter<ItemInfo> filterOr = new FilterOr<ItemInfo>(
      mFilterFactory.createFilterBySequenceLessThanImpl(1, mMailbox, mZContext),
      mFilterFactory.createFilerAcceptedOrTentative(mMailbox, mZContext)
    );
    // The combined filter sits between the window filter and the base filter of the new-items
    // chain.
    return new FilterAnd<ItemInfo>(filterDeclined, filterOr);
  }
}
