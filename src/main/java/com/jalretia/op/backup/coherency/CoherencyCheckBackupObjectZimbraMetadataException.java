/*
 * Coherency-check exception with the INVALID_BACKUP_ACCOUNT_METADATA code. The details hold the
 * type and the entry's id as text, and the whole backup object is kept for callers. The
 * constructor reads entry.getId(), so a null entry or id fails here.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.BackupObject;
import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

/**
 * The last backed up metadata of the object differs from the mail server's.
 */
public class CoherencyCheckBackupObjectZimbraMetadataException extends CoherencyCheckException
{
  private final BackupObject mEntry;

  public CoherencyCheckBackupObjectZimbraMetadataException(String type, BackupObject entry)
  {
    super( ErrorCode.INVALID_BACKUP_ACCOUNT_METADATA );
    setDetail("type", type);
    setDetail("id", entry.getId().toString());
    mEntry = entry;
  }

  public BackupObject getEntry()
  {
    return mEntry;
  }
}
