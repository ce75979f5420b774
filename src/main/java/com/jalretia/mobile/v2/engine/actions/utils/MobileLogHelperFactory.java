/*
 * Creates MobileLogHelperImpl instances that write to the mobile log; the one-argument form first
 * opens a new operation context on the mailbox.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.lib.log.ZELog;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;

public class MobileLogHelperFactory
{
  public MobileLogHelperFactory()
  {
  }

  public MobileLogHelper create(Mailbox mailbox)
  {
    return create(mailbox, mailbox.newOperationContext());
  }

  public MobileLogHelper create(Mailbox mailbox, OperationContext operationContext)
  {
    return new MobileLogHelperImpl(ZELog.mobile, mailbox, operationContext);
  }
}
