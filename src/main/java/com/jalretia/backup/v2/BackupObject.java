package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

/**
 * Common view of accounts and items in the backup, with isItem telling the two apart.
 */
public interface BackupObject
{
  public Object getId();

  public Metadata getMetadata();

  public boolean isDeletedMostRecentInSelectedState()
    throws UnableToFindStateInDateError;

  public boolean isDeleted();

  public boolean isItem();
}
