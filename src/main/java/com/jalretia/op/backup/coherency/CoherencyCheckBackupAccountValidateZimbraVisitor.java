/*
 * Validates a backed up account against the visited one, always checking for deletion mismatches
 * and labelling errors "account".
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupAccount;

public class CoherencyCheckBackupAccountValidateZimbraVisitor
    extends CoherencyCheckBackupObjectValidateZimbraVisitor<BackupAccount>
{
  public CoherencyCheckBackupAccountValidateZimbraVisitor(BackupAccount backupEntry)
  {
    super(backupEntry,"account", true);
  }
}
