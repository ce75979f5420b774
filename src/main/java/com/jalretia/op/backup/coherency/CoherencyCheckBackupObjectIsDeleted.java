/*
 * Coherency-check exception with the INVALID_BACKUP_ACCOUNT_METADATA code. It records the object
 * type and id as error details and also keeps the id for callers through getId.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

/**
 * The backup holds the object as deleted while the mail server still has it.
 */
public class CoherencyCheckBackupObjectIsDeleted extends CoherencyCheckException
{
  private final String mId;

  public CoherencyCheckBackupObjectIsDeleted(String type, String id)
  {
    super( ErrorCode.INVALID_BACKUP_ACCOUNT_METADATA );
    setDetail("type", type);
    setDetail("id", id);
    mId = id;
  }

  public String getId()
  {
    return mId;
  }
}
