/*
 * Backup view of a single item, addressed by a ZimbraItemId, with its Metadata and deletion
 * queries.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.Error.UnableToFindStateInDateError;

import org.openzal.zal.ZimbraItemId;

public interface BackupItem extends BackupObject
{
  public ZimbraItemId getId();

  public Metadata getMetadata();

  public boolean isDeletedMostRecentInSelectedState()
    throws UnableToFindStateInDateError;

  public boolean isDeleted();
}
