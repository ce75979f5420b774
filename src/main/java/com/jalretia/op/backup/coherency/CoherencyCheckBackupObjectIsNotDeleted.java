/*
 * Coherency-check exception with the same code and the same type and id details as the exception
 * for objects held as deleted. Here the id is returned through getEntryId.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

/**
 * The backup holds the object as live while the mail server has no current state of it.
 */
public class CoherencyCheckBackupObjectIsNotDeleted extends CoherencyCheckException
{
  private final String mEntryId;

  public CoherencyCheckBackupObjectIsNotDeleted(String type, String id)
  {
    super( ErrorCode.INVALID_BACKUP_ACCOUNT_METADATA );
    setDetail("type", type);
    setDetail("id", id);
    mEntryId = id;
  }

  public String getEntryId()
  {
    return mEntryId;
  }
}
