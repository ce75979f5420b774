/*
 * Operation-blocking error for MAIL_REJECTED, tied to the operation, that records the item's ID as
 * detail 'id'; item must not be null.
 */
package com.jalretia.lib.Error;

import com.jalretia.op.ZEOperation;

import org.openzal.zal.Item;

public class MailRejectedError extends OperationBlockingError
{
  public MailRejectedError(ZEOperation op, Item item)
  {
    super(op, ErrorCode.MAIL_REJECTED);
    setDetail("id", item.getId());
  }
}
