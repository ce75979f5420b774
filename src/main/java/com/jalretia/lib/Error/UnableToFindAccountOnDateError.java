/*
 * Operation-blocking error for an account absent on a given date. The two constructors differ only
 * in whether an operation is passed to the superclass, and the date is kept as the caller's
 * string.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToFindAccountOnDateError extends OperationBlockingError
{
  public UnableToFindAccountOnDateError(String account, String date)
  {
    super(ErrorCode.UNABLE_TO_FIND_ACCOUNT_ON_DATE);
    setDetail("account", account);
    setDetail("date", date);
  }

  public UnableToFindAccountOnDateError(ZEOperation op, String account, String date)
  {
    super(op, ErrorCode.UNABLE_TO_FIND_ACCOUNT_ON_DATE);
    setDetail("account", account);
    setDetail("date", date);
  }
}
