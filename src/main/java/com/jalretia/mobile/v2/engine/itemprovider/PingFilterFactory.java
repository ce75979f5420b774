/*
 * Builds, for one mailbox and folder sync state, a Filter<ItemChange> chain: a time window filter,
 * whose child is an OR of deleted, modified, new and moved tests, whose child in turn is an ignore
 * chain of a bad item filter, an optional contact group skipper and an optional IMAP-deleted
 * filter. For folder type 11, iOS clients get a declined check ANDed onto the deleted, moved and
 * new tests, and Outlook clients get a needs-action check on the new test. FilterProxy wraps the
 * item-level filters so they fit an ItemChange chain.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.filters.FilterAnd;
import com.jalretia.lib.filters.FilterOr;
import com.jalretia.lib.filters.FilterProxy;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemChange;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Filter;

@Singleton
public class PingFilterFactory
{
  private final MobileProperties mMobileProperties;
  private final TimeWindowFilterFactory mTimeWindowFilterFactory;
  private final FilterFactory mFilterFactory;

  @Inject
  public PingFilterFactory(
    MobileProperties mobileProperties,
    TimeWindowFilterFactory timeWindowFilterFactory,
    FilterFactory filterFactory)
  {
    mMobileProperties = mobileProperties;
    mTimeWindowFilterFactory = timeWindowFilterFactory;
    mFilterFactory = filterFactory;
  }

  public Filter<ItemChange> buildInterestingItemsFilter(
    Mailbox mbox,
    SyncStateReadable syncState,
    OperationContext zContext,
    Context context
  )
  {
    Filter<ItemChange> timeWindowFilter = new FilterProxy<>(
      mTimeWindowFilterFactory.create(syncState)
    );

    Filter<ItemChange> interestingChangeFilter = new FilterOr<ItemChange>(
      createDeletedFilter(syncState, mbox, zContext, context),
      createModifiedFilter(syncState),
      createNewFilter(syncState, mbox, zContext, context),
      createMovedFilter(syncState, mbox, zContext, context)
    );

    Filter<ItemChange> ignoreFilter = createIgnoreFilter(syncState, mbox, zContext);

    // Links the three stages; only the head is returned, so the OR filter and the ignore chain are
    // reached only through these child links.
    timeWindowFilter.setChildFilter(interestingChangeFilter);
    interestingChangeFilter.setChildFilter(ignoreFilter);

    return timeWindowFilter;
  }

  private Filter<ItemChange> createDeletedFilter(SyncStateReadable syncState, Mailbox mailbox, OperationContext operationContext, Context context)
  {
    // Only the iOS and folder type 11 combination gets the extra declined check; every other
    // client or folder type falls back to the plain deleted filter.
    if (context.isiOS() && syncState.getFolderType() == 11)
    {
      return createDeletedFilterForIos(syncState, mailbox, operationContext);
    }
    else
    {
      return createDeletedFilter(syncState);
    }
  }

  private Filter<ItemChange> createDeletedFilter(SyncStateReadable syncState)
  {
    Filter<ItemChange> deletedFilter = new DeletedChangeFilter();
    Filter<ItemChange> modifiedItemFilter = new FilterProxy<>(
      new ModifiedItemsFilter(syncState)
    );

    deletedFilter.setChildFilter(modifiedItemFilter);

    return deletedFilter;
  }

  private Filter<ItemChange> createDeletedFilterForIos(SyncStateReadable syncState, Mailbox mailbox, OperationContext operationContext)
  {
    Filter<ItemChange> deletedFilter = createDeletedFilter(syncState);
    FilterDeclined filterDeclined = mFilterFactory.createFilterDeclined(mailbox, operationContext);
    // FilterAnd combines the plain deleted chain with a declined check built for this mailbox and
    // operation context.
    Filter<ItemChange> andFilter = new FilterAnd<ItemChange>(deletedFilter, new FilterProxy<>(filterDeclined));
    return andFilter;
  }

  private Filter<ItemChange> createMovedFilter(SyncStateReadable syncState, Mailbox mailbox, OperationContext operationContext, Context context)
  {
    if (context.isiOS() && syncState.getFolderType() == 11)
    {
      return createMovedFilterForIos(syncState, mailbox, operationContext);
    }
    else
    {
      return createMovedFilter(syncState);
    }
  }

  private Filter<ItemChange> createMovedFilter(SyncStateReadable syncState)
  {
    return new FilterProxy<>(new MovedFilter(syncState));
  }

  private Filter<ItemChange> createMovedFilterForIos(SyncStateReadable syncState, Mailbox mbox, OperationContext zContext)
  {
    Filter<ItemChange> filter = createMovedFilter(syncState);
    FilterDeclined filterDeclined = mFilterFactory.createFilterDeclined(mbox, zContext);
    Filter<ItemChange> andFilter = new FilterAnd<ItemChange>(filter, new FilterProxy<>(filterDeclined));
    return andFilter;
  }

  private Filter<ItemChange> createNewFilter(SyncStateReadable syncState, Mailbox mailbox, OperationContext operationContext, Context context)
  {
    // iOS is tested before Outlook, so a context reporting both takes the iOS branch; the Outlook
    // branch also applies only to folder type 11.
    if (context.isiOS() && syncState.getFolderType() == 11)
    {
      return createNewFilterForIos(syncState, mailbox, operationContext);
    }
    else if(context.isOutlook() && syncState.getFolderType() == 11)
    {
      return createNewFilterForOutlook(syncState, mailbox, operationContext);
    }
    else
    {
      return createNewFilter(syncState);
    }
  }

  private Filter<ItemChange> createNewFilter(SyncStateReadable syncState)
  {
    // SameFolderFilter rejects items outside the synced folder without asking its child; within
    // that folder, the NewItemsFilter linked below decides.
    Filter<ItemChange> sameFolderFilter = new FilterProxy<>(
      new SameFolderFilter(syncState)
    );

    Filter<ItemChange> newItemsFilter = new FilterProxy<>(
      new NewItemsFilter(syncState)
    );
    sameFolderFilter.setChildFilter(newItemsFilter);

    return sameFolderFilter;
  }

  private Filter<ItemChange> createNewFilterForIos(SyncStateReadable syncState, Mailbox mailbox, OperationContext operationContext)
  {
    Filter<ItemChange> newFilter = createNewFilter(syncState);
    FilterDeclined filterDeclarined = mFilterFactory.createFilterDeclined(mailbox, operationContext);
    FilterAcceptedOrTentative filerAcceptedOrTentative = mFilterFactory.createFilerAcceptedOrTentative(mailbox, operationContext);
    FilterBySequenceLessThanImpl filterBySequenceLessThanImpl = mFilterFactory.createFilterBySequenceLessThanImpl(1, mailbox, operationContext);
    FilterOr filterOr = new FilterOr(filterBySequenceLessThanImpl, filerAcceptedOrTentative);
    // The AND combines three parts: the plain new-item chain, the declined check, and an OR of the
    // sequence-less-than-1 check and the accepted-or-tentative check.
    Filter<ItemChange> andFilter = new FilterAnd<ItemChange>(newFilter, new FilterProxy<>(filterDeclarined), filterOr);

    return andFilter;
  }

  private Filter<ItemChange> createNewFilterForOutlook(SyncStateReadable syncState, Mailbox mailbox, OperationContext operationContext)
  {
    Filter<ItemChange> newFilter = createNewFilter(syncState);
    FilterNeedsAction filerNeedsAction = mFilterFactory.createFilterNeedsAction(mailbox, operationContext);
    // Outlook adds only the needs-action check to the plain new-item chain; there is no declined
    // or sequence check here.
    Filter<ItemChange> andFilter = new FilterAnd<ItemChange>(newFilter, new FilterProxy<>(filerNeedsAction));

    return andFilter;
  }

  private Filter<ItemChange> createModifiedFilter(SyncStateReadable syncState)
  {
    // Same structure as createNewFilter, with ModifiedItemsFilter in place of NewItemsFilter as
    // the child.
    Filter<ItemChange> sameFolderFilter = new FilterProxy<>(
      new SameFolderFilter(syncState)
    );

    Filter<ItemChange> modifiedItemsFilter = new FilterProxy<>(
      new ModifiedItemsFilter(syncState)
    );

    sameFolderFilter.setChildFilter(modifiedItemsFilter);
    return sameFolderFilter;
  }

  private Filter<ItemChange> createIgnoreFilter(SyncStateReadable syncState, Mailbox mbox, OperationContext zContext)
  {
    Filter<ItemChange> badItemFilter = new FilterProxy<>(
      new BadItemFilter(syncState)
    );

    // lastFilter tracks the tail of the chain, so the optional IMAP-deleted filter is attached
    // after the group skipper when one exists and directly after the bad item filter otherwise.
    Filter<ItemChange> lastFilter = badItemFilter;

    if(syncState.getFolderType() == 6)
    {
      Filter<ItemChange> groupSkipper = new FilterProxy<>(
        new FilerContactGroupSkipper(mbox, zContext)
      );
      badItemFilter.setChildFilter(groupSkipper);
      lastFilter = groupSkipper;
    }

    // FilterImapDeleted is attached only when this property reports true.
    if (mMobileProperties.isImapDeleletedFilterEnabled())
    {
      Filter<ItemChange> deleteFilter = new FilterProxy<>(
        new FilterImapDeleted(mbox, zContext)
      );

      lastFilter.setChildFilter(deleteFilter);
    }

    // Returns the head, not lastFilter, so the whole chain is reached through it.
    return badItemFilter;
  }
}
