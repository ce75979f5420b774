/*
 * Builds a CommandCache either from a request Context or from an explicit account and device id.
 */
package com.jalretia.mobile.v2.as.commands.cache;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.syncstate.DeviceId;

import org.openzal.zal.Account;

public interface CommandCacheFactory
{
  public CommandCache create(Context context);

  public CommandCache create(Account account, DeviceId deviceId);
}
