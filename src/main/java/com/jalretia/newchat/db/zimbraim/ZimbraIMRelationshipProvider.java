/*
 * Supplies all Zimbra IM roster entries as a lazy iterator. A DbPrefetchIterator pulls rows
 * through AllZimbraIMRelationshipsExecutor and parses them with ZimbraIMRelationshipParser. A
 * FilteredIterator then drops entries whose owner or buddy has no account in provisioning. Each
 * call to getAllRelationships creates its own executor.
 */
package com.jalretia.newchat.db.zimbraim;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.mobile.v2.engine.itemprovider.DbPrefetchIterator;
import com.jalretia.mobile.v2.engine.itemprovider.QueryExecutor;

import java.util.Iterator;

import org.openzal.zal.Account;
import org.openzal.zal.Provisioning;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class ZimbraIMRelationshipProvider
{
  final private Provisioning mProvisioning;
  /**
   * Passed to DbPrefetchIterator as its block size.
   */
  private static final int BLOCK_RELATIONSHIPS_SIZE = 50;

  public ZimbraIMRelationshipProvider(Provisioning provisioning)
  {
    mProvisioning = provisioning;
  }

  public Iterator<ZimbraIMRelationshipInfo> getAllRelationships()
  {
    QueryExecutor executor = new AllZimbraIMRelationshipsExecutor();
    Iterator<ZimbraIMRelationshipInfo> iterator = new DbPrefetchIterator<ZimbraIMRelationshipInfo>(
      executor,
      new ZimbraIMRelationshipParser(mProvisioning),
      BLOCK_RELATIONSHIPS_SIZE);

    Filter onlyZimbraAccountFilter = new OnlyZimbraAccountFilter(mProvisioning);
    return new FilteredIterator<ZimbraIMRelationshipInfo>(onlyZimbraAccountFilter, iterator);
  }

  private class OnlyZimbraAccountFilter implements Filter<ZimbraIMRelationshipInfo>
  {
    final private Provisioning mProvisioning;
    private Filter<ZimbraIMRelationshipInfo> mChild = new FilterPassAll<ZimbraIMRelationshipInfo>();

    public OnlyZimbraAccountFilter(Provisioning provisioning)
    {
      mProvisioning = provisioning;
    }

    @Override
    public boolean filterOut(ZimbraIMRelationshipInfo itemInfo)
    {
      // Returns true to drop an entry when either address has no account. Entries with both
      // accounts go on to the child filter, which is a FilterPassAll unless setChildFilter
      // replaced it.
      String userAddress = itemInfo.getUserAddress();
      String buddyAddress = itemInfo.getBuddyAddress();

      try
      {
        Account userZEAccount = mProvisioning.getAccountByName(userAddress);
        Account buddyZEAccount = mProvisioning.getAccountByName(buddyAddress);

        if (userZEAccount == null || buddyZEAccount == null)
        {
          return true;
        }
      }
      catch (ZimbraException e)
      {
        // Lookup failures are rethrown unchecked because this filterOut declares no checked
        // exceptions; the ZimbraException is kept as the cause.
        throw new RuntimeException(e);
      }
      return mChild.filterOut(itemInfo);
    }

    @Override
    public void setChildFilter(Filter<ZimbraIMRelationshipInfo> filter)
    {
      mChild = filter;
    }
  }
}
