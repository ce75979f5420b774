/*
 * Validates a backed up item, checking for deletion mismatches only when the caller's
 * accountDeleted flag is true, and labelling errors "item".
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupItem;

public class CoherencyCheckBackupItemValidateZimbraVisitor
    extends CoherencyCheckBackupObjectValidateZimbraVisitor<BackupItem>
{
  public CoherencyCheckBackupItemValidateZimbraVisitor(BackupItem backupEntry, boolean accountDeleted)
  {
    super(backupEntry,"item", accountDeleted);
  }
}
