/*
 * Reports a backup account with no content, keeping the ZimbraId for getAccountId and its string
 * form as the account detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.ZimbraId;

public class EmptyBackupAccount extends ZxError {

  public ZimbraId getAccountId() {
    return mAccountId;
  }

  private final ZimbraId mAccountId;

  public EmptyBackupAccount(ZimbraId id) {
    super(ErrorCode.EMPTY_BACKUP_ACCOUNT);
    mAccountId = id;
    this.setDetail("account", id.getId());
  }
}
