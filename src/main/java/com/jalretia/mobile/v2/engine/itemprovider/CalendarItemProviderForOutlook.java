/*
 * Calendar provider for Outlook clients. Only the extra filter for new items differs, and the
 * other iterators behave as in CalendarItemProvider.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

/**
 * Calendar provider for Outlook clients: new events skip invitations still waiting for the
 * user's answer, as the Outlook ping filter does.
 */
public class CalendarItemProviderForOutlook extends CalendarItemProvider
{
  private final FilterFactory mFilterFactory;

  public CalendarItemProviderForOutlook(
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
    // The needs-action filter comes from the factory, is built from this provider's mailbox and
    // context, and is created again for every new-items iterator.
    return mFilterFactory.createFilterNeedsAction(mMailbox, mZContext);
  }
}
