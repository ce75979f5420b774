/*
 * Selects backup items that the backup does not record as deleted but that can no longer be found
 * in the account's live mailbox. Items deleted in the backup, items still present, items with no
 * state at the selected date and lookups failing with any other Zimbra error are all filtered out;
 * only a NoSuchItemException lets the item reach the child filter.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.lib.Error.UnableToFindStateInDateError;
import com.jalretia.utils.ExceptionReceiver;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.Filter;

public class FilterDeletedItems implements Filter<BackupItem>
{
  private final ExceptionReceiver mExceptionReceiver;
  private final MailboxManager mMailboxManager;
  private Filter<BackupItem> mChildFilter;

  public FilterDeletedItems(@NotNull MailboxManager mailboxManager, @NotNull ExceptionReceiver exceptionReceiver)
  {
    mMailboxManager = mailboxManager;
    mExceptionReceiver = exceptionReceiver;
    mChildFilter = new FilterPassAll<BackupItem>();
  }

  @Override
  public boolean filterOut(@NotNull BackupItem itemInfo)
  {
    try {
      if (itemInfo.isDeletedMostRecentInSelectedState()) {
        return true;
      }

      // The mailbox is resolved from the item's owning account id on every call, with a fresh
      // operation context for the lookup.
      Mailbox mbox =
          mMailboxManager.getMailboxByAccountId(itemInfo.getId().getAccountId().toString());
      OperationContext octxt = mbox.newOperationContext();
      // an item still present in the mailbox is filtered out; a missing one passes through
      mbox.getItemById(octxt, itemInfo.getId().getItemId(), (byte) -1);
      return true;
    } catch (NoSuchItemException e) {
      return mChildFilter.filterOut(itemInfo);
    } catch (ZimbraException e) {
      // Other errors go to the exception receiver and the item is dropped instead of the error
      // propagating.
      mExceptionReceiver.receiveException(e);
      return true;
    } catch (UnableToFindStateInDateError unableToFindStateInDateError) {
      return true;
    }
  }

  @Override
  public void setChildFilter(@NotNull Filter<BackupItem> filter)
  {
    mChildFilter = filter;
  }
}
