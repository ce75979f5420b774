/*
 * Finds backed-up accounts under a backup path by id, by date, by mailbox id or by mail alias, and
 * wraps item ids as ZEBItem objects. Each account object is built by ZEBAccount.fromId with the
 * injected Provisioning and notifier. The mailbox-id and alias lookups scan ZEBAccount.list(path)
 * and close the candidates they reject, so returned accounts stay open and the caller must close
 * them. Overloads without a path use the backup path from BackupModule.
 */
package com.jalretia.backup;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.notification.ZENotifier;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.openzal.zal.Provisioning;
import org.openzal.zal.Utils;

@Singleton
public class ZEBackupResourceManager
{
  private final Provisioning mProvisioning;
  private final ZENotifier mZeNotifier;

  @Inject
  public ZEBackupResourceManager(
    Provisioning provisioning,
    ZENotifier notifier
  )
  {
    mProvisioning = provisioning;
    mZeNotifier = notifier;
  }

  /**
   * Builds a new ZEBAccount on every call, with no caching; the caller owns it and must close it.
   */
  public ZEBAccount getBAccountFromId(final String path, final String zimbraId)
  {
    ZEBAccount baccount;
    baccount = ZEBAccount.fromId(path, zimbraId, mProvisioning, mZeNotifier);

    return baccount;
  }

  /**
   * Returns one separate open account per date in the metadata, each set to that date. For
   * example, three available dates give three accounts, and no dates give an empty list. The
   * temporary instance only reads the dates and is closed in the finally block even when reading
   * them fails.
   */
  public List<ZEBAccount> getBAccountStatesFromId(final String path, final String zimbraId) throws OperationBlockingError
  {
    ZEBAccount tmp = ZEBAccount.fromId(path, zimbraId, mProvisioning, mZeNotifier);
    List<Date> dates;
    try
    {
      dates = tmp.getMetadata().availableDates();
    }
    finally
    {
      tmp.close();
    }
    List<ZEBAccount> baccountList = new ArrayList<ZEBAccount>(dates.size());
    for(final Date date : dates)
    {
      final ZEBAccount baccount = ZEBAccount.fromId(path, zimbraId, mProvisioning, mZeNotifier);
      baccount.setDate(date);
      baccountList.add(baccount);
    }

    return baccountList;
  }

  /**
   * Returns the first listed account that has state and whose mailbox id equals mailboxId, left
   * open. Returns null when the listing is null or nothing matches.
   */
  public ZEBAccount getBAccountFromMailboxId(String path, long mailboxId) throws OperationBlockingError
  {
    String[] accountList = ZEBAccount.list(path);
    if (accountList != null)
    {
      for (int n = 0; n < accountList.length; n++)
      {
        final String zimbraId = accountList[n];
        ZEBAccount baccount = getBAccountFromId(path, zimbraId);
        try
        {
          if (baccount.hasState() && baccount.getMailboxId() == mailboxId)
          {
            // Clearing baccount before returning keeps the finally block from closing the instance
            // handed to the caller, while rejected candidates are still closed there.
            ZEBAccount tmp = baccount;
            baccount = null;
            return tmp;
          }
        }
        finally
        {
          if (baccount != null)
          {
            baccount.close();
          }
        }
      }
    }
    return null;
  }

  /**
   * Looks up the id under the default backup path and closes the account at once, because only its
   * presence matters.
   */
  public boolean hasBAccount(final String accountId) throws OperationBlockingError
  {
    ZEBAccount baccount = getBAccountFromId(accountId);
    if (baccount != null)
    {
      baccount.close();
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * True when getBAccountFromName finds an account that has state at the date and carries the
   * alias; the found account is closed before returning.
   */
  public boolean hasBAccount(final String mail, final Date date) throws OperationBlockingError
  {
    ZEBAccount baccount = getBAccountFromName(mail, date);
    if (baccount != null)
    {
      baccount.close();
      return true;
    }
    else
    {
      return false;
    }
  }

  /**
   * Collects every listed account whose alias check passes after its date is set to null; these
   * are returned open. A candidate that throws OperationBlockingError is closed and skipped rather
   * than ending the scan.
   */
  public List<ZEBAccount> getAllBAccountsFromName(final String path, final String mail) throws OperationBlockingError
  {
    String[] accountList = ZEBAccount.list(path);
    List<ZEBAccount> response = new ArrayList<ZEBAccount>(16);
    for (int n = 0; accountList != null && n < accountList.length; n++)
    {
      final String accountId = accountList[n];
      ZEBAccount baccount = getBAccountFromId(path, accountId);
      try
      {
        baccount.setDate(null);
        if (!baccount.hasAlias(mail))
        {
          baccount.close();
        }
        else
        {
          response.add(baccount);
        }
      }
      catch (OperationBlockingError ex)
      {
        baccount.close();
      }
    }
    return response;
  }

  public ZEBAccount getBAccountFromName(final String mail, final Date date) throws OperationBlockingError
  {
    return getBAccountFromName(
      mail,
      date,
      BackupModule.getInstance().getBackupPath()
    );
  }

  /**
   * Returns the first listed account that has state at the given date and carries the alias;
   * candidates that lack either are closed.
   */
  public ZEBAccount getBAccountFromName(final String mail, final Date date, final String path) throws OperationBlockingError
  {
    String[] accountList = ZEBAccount.list(path);
    for (int n = 0; accountList != null && n < accountList.length; n++)
    {
      // Any Throwable from one candidate, including the OperationBlockingError rethrown below, is
      // logged here and the scan moves on. Inside the loop, failures therefore lead to null rather
      // than an exception.
      try
      {
        final String accountId = accountList[n];
        ZEBAccount baccount = getBAccountFromId(path, accountId);
        try
        {
          baccount.setDate(date);
          if (!baccount.hasState())
          {
            baccount.close();
            continue;
          }
          if (!baccount.hasAlias(mail))
          {
            baccount.close();
            continue;
          }
          return baccount;
        }
        catch (OperationBlockingError ex)
        {
          baccount.close();
          throw ex;
        }
      }
      catch (Throwable ex)
      {
        ZELog.backup.warn(Utils.exceptionToString(ex));
      }
    }
    return null;
  }

  public ZEBAccount getBAccountFromId(final String id)
  {
    String path = BackupModule.getInstance().getBackupPath();
    return getBAccountFromId(path, id);
  }

  /**
   * Builds a new ZEBItem for the item id inside the given account, sharing this manager's
   * Provisioning and notifier.
   */
  public ZEBItem getBItem(final ZEBAccount baccount, final int id)
  {
    return new ZEBItem(baccount, id, mProvisioning, mZeNotifier);
  }

  /**
   * Both deprecated overloads pass the resource path to the private overload, whose body is empty,
   * so they only evaluate getPath().
   */
  @Deprecated
  public void closeResource(final ZEBAccount baccount) throws OperationBlockingError
  {
    closeResource(baccount.getPath());
  }

  @Deprecated
  public void closeResource(final ZEBItem bitem) throws OperationBlockingError
  {
    closeResource(bitem.getPath());
  }

  @Deprecated
  private void closeResource(final String key) throws OperationBlockingError
  {

  }
}
