/*
 * Operation-blocking error for a failed account lookup. It accepts either an account name or an
 * Account object, with or without the operation that hit it. Every constructor stores exactly one
 * account detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

import org.openzal.zal.Account;

public class UnableToFindAccountError extends OperationBlockingError
{
  public UnableToFindAccountError(String account)
  {
    super(ErrorCode.UNABLE_TO_FIND_ACCOUNT);
    // A null name is recorded as the literal [null], so the detail is never null.
    setDetail("account", (account == null) ? "[null]" : account);
  }

  public UnableToFindAccountError(Account authAccount)
  {
    super(ErrorCode.UNABLE_TO_FIND_ACCOUNT);
    // For an Account object the detail is its name, and a null object becomes [null] instead of
    // throwing on getName.
    setDetail("account", (authAccount == null) ? "[null]" : authAccount.getName());
  }

  public UnableToFindAccountError(ZEOperation op, String account)
  {
    super(op, ErrorCode.UNABLE_TO_FIND_ACCOUNT);
    setDetail("account", (account == null) ? "[null]" : account);
  }

  public UnableToFindAccountError(ZEOperation op, Account account)
  {
    super(op, ErrorCode.UNABLE_TO_FIND_ACCOUNT);
    setDetail("account", (account == null) ? "[null]" : account.getName());
  }
}
