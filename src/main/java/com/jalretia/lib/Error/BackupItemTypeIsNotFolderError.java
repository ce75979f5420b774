/*
 * Coherency-check failure for a backup item that was expected to be a folder; it records the
 * owning account id and the item id from the given ZimbraItemId.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraItemId;

public class BackupItemTypeIsNotFolderError extends CoherencyCheckException {

  public BackupItemTypeIsNotFolderError(ZimbraItemId id) {
    super(ErrorCode.BACKUP_ITEM_TYPE_IS_NOT_FOLDER);
    setDetail("account", id.getAccountId().getId());
    setDetail("id", id.getItemId());
  }

}
