/*
 * Creates a BackupItemInBackupContentFix from the per-operation values it needs: the Zimbra read
 * accessor, the content fetch visitor and the operation info.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupStoreReadOnlyAccessor;
import com.jalretia.backup.v2.legacybackupstore.FetchZimbraContentVisitor;
import com.jalretia.op.OperationInfo;

public interface BackupItemInBackupContentFixFactory
{
  public BackupItemInBackupContentFix create(
    BackupStoreReadOnlyAccessor zimbraAccessor,
    FetchZimbraContentVisitor fetchZimbraContentVisitor,
    OperationInfo operationInfo);
}
