/*
 * Builds the ItemProvider for a sync state. createItemProvider takes the optimized path when the
 * state has a positive sequence and bad items were not just cleared, and the initial path
 * otherwise. Each path switches on the folder type. Type 6 gets the contact provider, and types 11
 * and 15 get a calendar provider chosen by client. Any other type gets a generic provider. Private
 * helpers build the filter chains and the deleted-item strategy, and both depend on the
 * IMAP-deleted property.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.google.inject.Inject;
import com.jalretia.lib.DatabaseAccessor;
import com.jalretia.lib.filters.FilterNot;
import com.jalretia.lib.filters.FilterOr;
import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.mobile.properties.MobileProperties;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.lib.Clock;
import org.openzal.zal.lib.Filter;

public class ItemProviderFactory
{
  private final DatabaseAccessor  mDatabaseAccessor;
  private final MobileProperties   mMobileProperties;
  private final Clock             mClock;
  private final FilterFactory mFilterFactory;

  @Inject
  public ItemProviderFactory(
          FilterFactory filterFactory,
          Clock clock,
          DatabaseAccessor databaseAccessor, MobileProperties mobileProperties
  )
  {
    mClock = clock;
    mDatabaseAccessor = databaseAccessor;
    mMobileProperties = mobileProperties;
    mFilterFactory = filterFactory;
  }

  /**
   * With the property off, a pass-all filter takes the place of FilterImapDeleted, so callers can
   * chain the result either way.
   */
  private Filter<ItemInfo> createFilterForImapDeleted(Mailbox mailbox, OperationContext zcontext)
  {
    if( mMobileProperties.isImapDeleletedFilterEnabled() )
    {
      return new FilterImapDeleted(mailbox, zcontext );
    }
    return new FilterPassAll<>();
  }

  private Filter<ItemInfo> createFilterForBadItems(SyncStateReadable syncState)
  {
    return new BadItemFilter(syncState);
  }

  /**
   * The bad-item filter is the head of the returned chain, and the IMAP-deleted filter is set as
   * its child.
   */
  private Filter<ItemInfo> createFilterCombined_BadItems_ImapDeleted(
      Mailbox mailbox, SyncStateReadable syncState, OperationContext zcontext)
  {
    Filter<ItemInfo> filterBadItems = createFilterForBadItems(syncState);
    Filter<ItemInfo> filterImapDeleted = createFilterForImapDeleted(mailbox, zcontext);
    filterBadItems.setChildFilter(filterImapDeleted);
    return filterBadItems;
  }

  private ItemProvider createInitialItemProvider(
          Mailbox mailbox,
          SyncStateReadable syncState,
          OperationContext zcontext,
          Context context )
  {
    // The time window is passed only to the calendar providers and the generic provider; the
    // contact provider takes none.
    long time_window = syncState.getTimeWindow();
    switch( syncState.getFolderType() )
    {
      case 6:
        // Here the contact provider gets a new operation context from the mailbox; the optimized
        // path passes zcontext instead.
        return new ContactItemProvider(
            mDatabaseAccessor,
            mailbox,
            syncState,
            createBestDeletedItemStrategy(mailbox, syncState, zcontext),
            mailbox.newOperationContext(),
            mClock,
            createFilterForBadItems(syncState)
        );
      case 11:
      case 15:
        // iOS is tested before Outlook, so a context that reports both gets the iOS provider.
        if( context.isiOS() )
        {
          return new CalendarItemProviderForIos(
              mFilterFactory,
              mailbox,
              syncState,
              createBestDeletedItemStrategy(mailbox, syncState, zcontext),
              zcontext,
              mClock,
              time_window,
              createFilterForBadItems(syncState),
              context
          );
        }
        else if (context.isOutlook())
        {
          return new CalendarItemProviderForOutlook(
              mFilterFactory,
              mailbox,
              syncState,
              createBestDeletedItemStrategy(mailbox, syncState, zcontext),
              zcontext,
              mClock,
              time_window,
              createFilterForBadItems(syncState),
              context
          );
        }
        else
        {
          // The generic calendar provider takes no FilterFactory, unlike the iOS and Outlook
          // variants.
          return new CalendarItemProvider(
              mailbox,
              syncState,
              createBestDeletedItemStrategy(mailbox, syncState, zcontext),
              zcontext,
              mClock,
              time_window,
              createFilterForBadItems(syncState),
              context
          );

        }
      default:
        // Only the default branch uses the combined bad-item and IMAP-deleted chain; the
        // type-specific providers get the bad-item filter alone.
        return new InitialItemProvider(
                syncState,
                mailbox,
                mDatabaseAccessor,
                createFilterCombined_BadItems_ImapDeleted(mailbox, syncState, zcontext),
                mClock,
                time_window
        );
    }
  }

  /**
   * Tombstones are used only when the IMAP-deleted property is off and the mailbox reports its
   * tombstones valid for the state's sequence. Otherwise deletions are found by looking up each
   * known item with FilterOnlyDeletedRawAndSlow.
   */
  private DeletedItemsStrategy createBestDeletedItemStrategy(
      Mailbox mailbox,
      SyncStateReadable syncState,
      OperationContext zcontext)
  {
    DeletedItemsStrategy strategy;
    if( !mMobileProperties.isImapDeleletedFilterEnabled() && mailbox.isTombstoneValid(syncState.getSequence()) )
    {
      strategy = new TombstoneDeletedItemStrategy(
          syncState,
          mailbox,
          mDatabaseAccessor
      );
    }
    else
    {
      Filter<ItemInfo> rawDeletedFilter =
          new FilterOnlyDeletedRawAndSlow(syncState, mailbox, zcontext);
      Filter<ItemInfo> deletedFilter;
      // With the property on and firstOptmizedQuery false, the raw lookup is joined through
      // FilterOr with a negated FilterImapDeleted. In every other case the raw lookup is used
      // alone.
      if( mMobileProperties.isImapDeleletedFilterEnabled() && !syncState.firstOptmizedQuery() )
      {
        Filter<ItemInfo> imapDeletedFilter =
            new FilterNot<>(new FilterImapDeleted(
                mailbox, zcontext
            ));
        deletedFilter = new FilterOr<>(
            imapDeletedFilter,
            rawDeletedFilter
        );
      }
      else
      {
        deletedFilter = rawDeletedFilter;
      }
      strategy = new RawAndSlowDeletedItemStrategy(
          syncState,
          deletedFilter
      );
    }
    return strategy;
  }

  private ItemProvider createOptimizedItemProvider(
          Mailbox mailbox,
          SyncStateReadable syncState,
          OperationContext zcontext,
          Context context
  )
  {
    long time_window = syncState.getTimeWindow();
    switch( syncState.getFolderType() )
    {
      case 6:
        // Unlike the initial path, the contact provider here gets the caller's zcontext.
        return new ContactItemProvider(
            mDatabaseAccessor,
            mailbox,
            syncState,
            createBestDeletedItemStrategy(mailbox, syncState, zcontext),
            zcontext,
            mClock,
            createFilterForBadItems(syncState)
        );
      case 11:
      case 15:
        if( context.isiOS() )
        {
          return new CalendarItemProviderForIos(
              mFilterFactory,
              mailbox,
              syncState,
              createBestDeletedItemStrategy(mailbox, syncState, zcontext),
              zcontext,
              mClock,
              time_window,
              createFilterForBadItems(syncState),
              context
          );
        }
        else if (context.isOutlook())
        {
          return new CalendarItemProviderForOutlook(
              mFilterFactory,
              mailbox,
              syncState,
              createBestDeletedItemStrategy(mailbox, syncState, zcontext),
              zcontext,
              mClock,
              time_window,
              createFilterForBadItems(syncState),
              context
          );
        }
        else
        {
          return new CalendarItemProvider(
              mailbox,
              syncState,
              createBestDeletedItemStrategy(mailbox, syncState, zcontext),
              zcontext,
              mClock,
              time_window,
              createFilterForBadItems(syncState),
              context
          );
        }
      default:
        // The optimized generic provider also takes a deleted-item strategy, which
        // InitialItemProvider does not.
        return new OptimizedItemProvider(
                syncState,
                mailbox,
                mDatabaseAccessor,
                createBestDeletedItemStrategy(mailbox, syncState, zcontext),
                mClock,
                createFilterCombined_BadItems_ImapDeleted(mailbox, syncState, zcontext),
                time_window
        );
    }
  }

  public ItemProvider createItemProvider(
          Mailbox mailbox,
          OperationContext zcontext,
          SyncStateReadable syncState,
          Context context )
  {
    // Convenience overload that passes badItemsCleared as false.
    return createItemProvider( mailbox, zcontext, syncState, false, context );
  }

  public ItemProvider createItemProvider(
          Mailbox mailbox,
          OperationContext zcontext,
          SyncStateReadable syncState,
          boolean badItemsCleared,
          Context context )
  {
    // Sequence 42 with badItemsCleared false takes the optimized path. Sequence 0, any negative
    // sequence, or badItemsCleared true takes the initial path.
    if (syncState.getSequence() > 0 && !badItemsCleared) {
      return createOptimizedItemProvider(mailbox, syncState, zcontext, context);
    } else {
      return createInitialItemProvider(mailbox, syncState, zcontext, context);
    }
  }
}
