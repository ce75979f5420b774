/*
 * Coherency-check error with code INVALID_BACKUP_ACCOUNT_METADATA. The entry id and a fixed reason
 * go into the details, so both appear in getMessage and toJSON. getId also returns the id directly
 * to code that catches the error.
 */
package com.jalretia.lib.Error;

/**
 * A backup metadata file is named ".del" while its most recent state is not deleted. The id is an
 * item id ("accountId/itemId") or an account id.
 */
public class CoherencyCheckFileEndsWithDelButIsNotDeleted extends CoherencyCheckException
{
  private final String mId;

  public CoherencyCheckFileEndsWithDelButIsNotDeleted(String entryId)
  {
    super(ErrorCode.INVALID_BACKUP_ACCOUNT_METADATA);
    setDetail("id", entryId);
    setDetail("reason", "file ends with .del but its last state is not deleted");
    mId = entryId;
  }

  public String getId()
  {
    return mId;
  }
}
