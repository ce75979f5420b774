/*
 * Reports, for a given operation id, that the destination account already exists, carrying its
 * name as the account detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.OperationId;

public class AccountAlreadyExists extends OperationStoppedError {
  public AccountAlreadyExists(OperationId operationId, String dstAccountName) {
    super(operationId, ErrorCode.ACCOUNT_ALREADY_EXISTS);
    setDetail("account", dstAccountName);
  }
}
