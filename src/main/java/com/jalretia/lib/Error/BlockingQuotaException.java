package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

import org.openzal.zal.Account;
import org.openzal.zal.ProvisioningImp;

/**
 * Blocking error for an account over its mail quota, naming the account and giving its quota size.
 */
public class BlockingQuotaException extends OperationBlockingError {
  public BlockingQuotaException(ZEOperation operation, Account account) {
    super(operation, ErrorCode.EXCEEDING_USER_QUOTA);
    setDetail("account", account.getName());
    // Quota bytes become whole MiB by integer division, for example 5368709120 gives 5120 and
    // 1572864 gives 1; a missing attribute gives 0.
    setDetail("size", account.getLongAttr(ProvisioningImp.A_zimbraMailQuota, 0L) / 1024 / 1024);
  }
}
