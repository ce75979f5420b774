/*
 * Keeps only items the mailbox can no longer find, by looking each one up by id and by the sync
 * state's folder type. Only a NoSuchItemException lets an item reach the child filter. An item
 * that still exists, or whose lookup fails some other way, is filtered out. Each item costs one
 * mailbox lookup.
 */
package com.jalretia.mobile.v2.engine.itemprovider;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateReadable;

import org.openzal.zal.ItemInfo;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Utils;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterOnlyDeletedRawAndSlow implements Filter<ItemInfo>
{
  private final SyncStateReadable mSyncState;
  private final Mailbox           mMailbox;
  private final OperationContext  mZContext;
  private Filter<ItemInfo> mFilter;

  public FilterOnlyDeletedRawAndSlow(
          SyncStateReadable syncState,
          Mailbox mailbox,
          OperationContext zContext)
  {
    mSyncState = syncState;
    mMailbox = mailbox;
    mZContext = zContext;
    mFilter = new FilterPassAll<>();
  }

  @Override
  public boolean filterOut(ItemInfo itemInfo)
  {
    try
    {
      // The returned item is ignored; all that matters is whether the lookup throws.
      mMailbox.getItemById(mZContext, itemInfo.itemId, mSyncState.getFolderType());
    }
    catch (NoSuchItemException ex)
    {
      return mFilter.filterOut(itemInfo);
    }
    catch (ZimbraException ex)
    {
      // Other lookup failures are only logged and fall through to the final return, so the item is
      // dropped rather than reported as missing.
      ZELog.mobile.debug("Unable to getItem: " + Utils.exceptionToString(ex));
    }
    return true;
  }

  @Override
  public void setChildFilter(Filter<ItemInfo> filter)
  {
    mFilter = filter;
  }
}
