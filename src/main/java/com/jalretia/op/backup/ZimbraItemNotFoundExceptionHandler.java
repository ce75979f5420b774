/*
 * Scan exception handler that absorbs item-not-found errors. It counts each one as a skipped item
 * in the shared scan statistics and remembers the item id under its account, while any other
 * exception is rethrown from handleException. getExceptions later turns the collected ids into one
 * summary exception per account whose mailbox can still be resolved to a name.
 */
package com.jalretia.op.backup;

import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.Error.ZimbraItemNotFoundException;
import com.jalretia.lib.log.ZELog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;
import org.openzal.zal.exceptions.ZimbraException;

public class ZimbraItemNotFoundExceptionHandler implements BackupStoreExceptionHandler
{

  private final MailboxManager       mMailboxManager;
  private final ScanStatistics mScanStatistics;
  /**
   * Account id to missing item ids; a set, so the same item reported twice is listed once.
   */
  private       Map<ZimbraId,Set<Integer>> mNotFoundItems;

  public ZimbraItemNotFoundExceptionHandler(MailboxManager mailboxManager, ScanStatistics scanStatistics)
  {
    mMailboxManager = mailboxManager;
    mScanStatistics = scanStatistics;
    mNotFoundItems = new HashMap<>();
  }

  @Override
  public boolean handleException(Throwable exception, Set<Throwable> exceptionList) throws Throwable
  {
    try
    {
      // Rethrowing lets the catch clause pick out ZimbraItemNotFoundException; any other throwable
      // propagates to the caller, and true is returned only for handled misses.
      throw exception;
    }
    catch (ZimbraItemNotFoundException ex)
    {
      ZELog.backup.warn(Utils.exceptionToString(ex));
      mScanStatistics.incrementSkippedItems();

      ZimbraItemId zimbraItemId = ex.getItemId();
      ZimbraId     accountId    = zimbraItemId.getAccountId();
      int          itemId       = zimbraItemId.getItemId();
      // The first miss for an account creates its set; later ones add to it.
      if ( mNotFoundItems.containsKey(accountId) )
      {
        mNotFoundItems.get(accountId).add(itemId);
      }
      else
      {
        Set<Integer> items = new HashSet<>();
        items.add(itemId);
        mNotFoundItems.put(accountId, items);
      }

      return true;
    }
  }

  /**
   * Yields one exception per account with ids joined by commas, e.g. ids 7 and 12 give "7,12" in
   * set order; the map is not cleared, so repeated calls return the same results.
   */
  public List<Throwable> getExceptions() {
    List<Throwable> exceptions = new ArrayList<>();
    for (Map.Entry<ZimbraId, Set<Integer>> noSuchItemsForMbox : mNotFoundItems.entrySet()) {
      String account;
      try
      {
        account = mMailboxManager.getMailboxByAccountId(noSuchItemsForMbox.getKey().toString()).getAccount().getName();
      }
      catch (ZimbraException e)
      {
        // Accounts whose mailbox or name lookup throws are left out of the result.
        continue;
      }
      exceptions.add(new ZimbraItemNotFoundException(account, StringUtils.join(noSuchItemsForMbox.getValue(), ",")));
    }
    return exceptions;
  }
}
