/*
 * Reconciles the backup store when a coherency check reports a mismatch, taking the item path or
 * the account path in each case. An entry that should be deleted is flagged as deleted in the
 * visitor, removed from the store and revisited. An entry wrongly marked deleted, or one whose
 * metadata is inconsistent, is synced or deleted through the metadata sync and then revisited as
 * not deleted. The two visitors are shared fields whose deleted flag persists between calls, so
 * each branch sets the flag before visiting. Other exception types escape unchanged.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.AllDatesSelector;
import com.jalretia.backup.v2.BackupAccount;
import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupObject;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreExceptionHandler;
import com.jalretia.backup.v2.DateSelector;
import com.jalretia.backup.v2.EmptyExceptionReceiver;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupStoreMetadataSync;
import com.jalretia.lib.log.ZELog;
import com.jalretia.utils.ExceptionReceiver;

import java.util.Set;

import org.openzal.zal.ZimbraId;
import org.openzal.zal.ZimbraItemId;

public class ZimbraMetadataCheckFailedHandler
  implements BackupStoreExceptionHandler
{
  private final LegacyBackupStoreMetadataSync mMetadataSync;
  private final BackupStoreAccessor     mBackupStoreAccessor;
  private final FixAccountMetadataVisitor mAccountMetadataVisitor;
  private final FixItemMetadataVisitor  mItemMetadataVisitor;
  private final ExceptionReceiver       mLogExceptionReceiver;
  private final DateSelector            mAllDatesSelector;

  public ZimbraMetadataCheckFailedHandler(
    BackupStoreAccessor backupStoreAccessor,
    LegacyBackupStoreMetadataSync metadataSync,
    FixAccountMetadataVisitor accountMetadataVisitor,
    FixItemMetadataVisitor itemMetadataVisitor)
  {
    mMetadataSync = metadataSync;
    mBackupStoreAccessor = backupStoreAccessor;
    mAccountMetadataVisitor = accountMetadataVisitor;
    mItemMetadataVisitor = itemMetadataVisitor;
    mLogExceptionReceiver = new EmptyExceptionReceiver();
    mAllDatesSelector = new AllDatesSelector();
  }

  @Override
  public boolean handleException(
    Throwable throwable,
    Set<Throwable> exceptions)
    throws Throwable
  {
    try
    {
      throw throwable;
    }
    catch(CoherencyCheckBackupObjectIsNotDeleted e)
    {
      String id = e.getEntryId();
      ZELog.backup.info("Deleting backup object " + id);
      // item ids contain a '/', account ids do not
      if(id.contains("/"))
      {
        mItemMetadataVisitor.setLastStateDeleted(true);
        // The flag is set before the delete and the visit, so the visitor's pass over all dates
        // runs with its last state set to deleted.
        mBackupStoreAccessor.delete(ZimbraItemId.fromString(id));
        mBackupStoreAccessor.visitItemById(mItemMetadataVisitor, mLogExceptionReceiver, mAllDatesSelector, ZimbraItemId.fromString(id));
      }
      else
      {
        mAccountMetadataVisitor.setLastStateDeleted(true);
        mBackupStoreAccessor.delete(new ZimbraId(id));
        mBackupStoreAccessor.visitAccountById(mAccountMetadataVisitor, mLogExceptionReceiver, mAllDatesSelector, new ZimbraId(id));
      }
      return true;
    }
    catch(CoherencyCheckBackupObjectIsDeleted e)
    {
      String id = e.getId();
      // The sync runs before the visit, so the visitor sees the entry after its metadata has been
      // refreshed or removed.
      mMetadataSync.syncOrDelete(id, mLogExceptionReceiver);
      if(id.contains("/"))
      {
        mItemMetadataVisitor.setLastStateDeleted(false);
        mBackupStoreAccessor.visitItemById(mItemMetadataVisitor, mLogExceptionReceiver, mAllDatesSelector, ZimbraItemId.fromString(id));
      }
      else
      {
        mAccountMetadataVisitor.setLastStateDeleted(false);
        mBackupStoreAccessor.visitAccountById(mAccountMetadataVisitor, mLogExceptionReceiver, mAllDatesSelector, new ZimbraId(id));
      }
      return true;
    }
    catch(CoherencyCheckBackupObjectZimbraMetadataException e)
    {
      String id = e.getEntry().getId().toString();
      BackupObject obj = e.getEntry();
      mMetadataSync.syncOrDelete(id, mLogExceptionReceiver);
      // Here the entry object itself decides between item and account, and the casts rely on
      // isItem matching its concrete type.
      if(obj.isItem())
      {
        mItemMetadataVisitor.setLastStateDeleted(false);
        mBackupStoreAccessor.visitItemById(mItemMetadataVisitor, mLogExceptionReceiver, mAllDatesSelector, ((BackupItem) obj).getId());
      }
      else
      {
        mAccountMetadataVisitor.setLastStateDeleted(false);
        mBackupStoreAccessor.visitAccountById(mAccountMetadataVisitor, mLogExceptionReceiver, mAllDatesSelector, ((BackupAccount) obj).getId());
      }

      return true;
    }
  }


}
