/*
 * Tells whether a sync-state folder has anything to send to the client. Each call builds a fresh
 * item provider from the mailbox, operation context, sync state and request context, so the answer
 * reflects the folder at the moment of the call. It then asks that provider's four iterators, in
 * order, whether they hold at least one item.
 */
package com.jalretia.mobile.v2.engine.assembler;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.ChangesProbe;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProvider;
import com.jalretia.mobile.v2.engine.itemprovider.ItemProviderFactory;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

/**
 * Answers whether the folder of a sync state has items to send: new, modified, deleted or soft
 * deleted ones, as the item provider of that sync state sees them.
 */
public class LocalChangesProbe implements ChangesProbe
{
  private final ItemProviderFactory mItemProviderFactory;
  private final Mailbox             mMailbox;
  private final SyncStateReadable   mSyncState;
  private final OperationContext    mOperationContext;
  private final Context             mContext;

  public LocalChangesProbe(
    ItemProviderFactory itemProviderFactory,
    Mailbox mailbox,
    SyncStateReadable syncState,
    OperationContext operationContext,
    Context context
  )
  {
    mItemProviderFactory = itemProviderFactory;
    mMailbox = mailbox;
    mSyncState = syncState;
    mOperationContext = operationContext;
    mContext = context;
  }

  @Override
  public boolean hasChanges()
  {
    // A new provider is created on every call rather than kept in a field, so a later call sees
    // changes made after this probe was constructed.
    ItemProvider itemProvider = mItemProviderFactory.createItemProvider(mMailbox, mOperationContext, mSyncState, mContext);
    // The || chain stops at the first category that has an item, so the later iterators are only
    // built when the earlier ones are empty.
    return itemProvider.newItemsIterator().hasNext()
      || itemProvider.modifiedItemsIterator().hasNext()
      || itemProvider.deletedItemsIterator().hasNext()
      || itemProvider.softdeletedItemsIterator().hasNext();
  }
}
