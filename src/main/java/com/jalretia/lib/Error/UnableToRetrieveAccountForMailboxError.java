/*
 * Signals an account that could not be found for a mailbox id, stored as the "mbox" detail.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

public class UnableToRetrieveAccountForMailboxError extends AccountConfigError
{
  public UnableToRetrieveAccountForMailboxError(int mbox)
  {
    super(ErrorCode.UNABLE_TO_RETRIEVE_ACCOUNT_FOR_MAILBOX);
    setDetail("mbox", mbox);
  }

  /**
   * The same error tied to the operation that was running, for callers that have one.
   */
  public UnableToRetrieveAccountForMailboxError(ZEOperation operation, int mbox)
  {
    super(operation, ErrorCode.UNABLE_TO_RETRIEVE_ACCOUNT_FOR_MAILBOX);
    setDetail("mbox", mbox);
  }
}
