/*
 * Base for admin operations: it fixes the module name handed to ZEOperation and routes
 * notifications to the admin group unless a subclass overrides that.
 */
package com.jalretia.op.admin;

import com.jalretia.lib.ConfigAccessor;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.op.ZEOperation;

import org.openzal.zal.Account;

public abstract class ZxAdminOperation extends ZEOperation
{
  public ZxAdminOperation(
          Account requester,
          String origin,
          String opName,
          String opDescName,
          ConfigAccessor configAccessor
  )
  {
    super(requester, origin, "ZxAdmin", opName, opDescName, configAccessor);
  }

  @Override
  protected NotificationGroup getNotificationGroup()
  {
    return NotificationGroup.ADMIN;
  }
}
