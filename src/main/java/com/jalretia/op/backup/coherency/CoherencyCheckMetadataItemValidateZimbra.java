/*
 * Extends the item check with a lookup in a read-only store. After the base checks, it visits the
 * same item id there, selecting only the most recent date, through a proxy around a validation
 * visitor that receives the entry and the accountDeleted flag. A missing item is ignored.
 * Throwables from the lookup are reported, while failures from the base checks propagate before
 * the lookup runs.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.backup.v2.BackupItemVisitor;
import com.jalretia.backup.v2.BackupItemVisitorProxy;
import com.jalretia.backup.v2.BackupStoreAccessor;
import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.ContentAccessorFactory;
import com.jalretia.backup.v2.MostRecentDateSelector;
import com.jalretia.backup.v2.legacybackupstore.LegacyBackupMetadataPathProvider;
import com.jalretia.lib.vfs.VfsError;
import com.jalretia.op.backup.MetadataHasNoStatesException;

import org.openzal.zal.lib.Clock;

public class CoherencyCheckMetadataItemValidateZimbra extends CoherencyCheckMetadataItem
{
  private final BackupStoreReadOnlyAccessor mZimbraAccessor;

  public CoherencyCheckMetadataItemValidateZimbra(
      LegacyBackupMetadataPathProvider legacyBackupMetadataPathProvider,
      CoherencyCheckExceptionReceiver exceptionReceiver,
      BackupStoreReadOnlyAccessor zimbraAccessor,
      BackupStoreAccessor backupStoreAccessor,
      Clock clock
  )
  {
    // Arguments are reordered for the parent constructor, which takes the receiver first and the
    // path provider third.
    super(exceptionReceiver, backupStoreAccessor, legacyBackupMetadataPathProvider, clock);
    mZimbraAccessor = zimbraAccessor;
  }

  @Override
  public void checkMetadata(BackupItem entry, ContentAccessorFactory contentAccessorFactory, boolean accountDeleted) throws MetadataHasNoStatesException, VfsError
  {
    super.checkMetadata(entry, contentAccessorFactory, accountDeleted);
    try
    {
      BackupItemVisitor checkItemDelete = new BackupItemVisitorProxy(new CoherencyCheckBackupItemValidateZimbraVisitor(entry, accountDeleted));
      mZimbraAccessor.visitItemByIdIgnoreNotFound(checkItemDelete, mExceptionReceiver, new MostRecentDateSelector(), entry.getId());
    } catch(Throwable t)
    {
      mExceptionReceiver.receiveException(t);
    }
  }
}
