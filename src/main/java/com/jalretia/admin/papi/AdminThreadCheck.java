/*
 * Guards a wrapped ZEPAPIHandler behind the admin module switch, read on every handle call, while
 * the module-enabled and delegated-admin checks pass straight to the wrapped handler so the
 * wrapper doesn't change how it is dispatched.
 */
package com.jalretia.admin.papi;

import com.jalretia.admin.services.AdminModuleSwitches;
import com.jalretia.lib.Error.ModuleNotRunning;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

import org.jetbrains.annotations.NotNull;

/* Wraps a handler and rejects the request while the admin module is switched off. */
public class AdminThreadCheck extends ZEPAPIHandler
{

  private final ZEPAPIHandler mHandler;
  private final AdminModuleSwitches mModuleSwitches;

  public AdminThreadCheck(
      @NotNull AdminModuleSwitches moduleSwitches,
      @NotNull ZEPAPIHandler handler)
  {
    mHandler = handler;
    mModuleSwitches = moduleSwitches;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    // The switch is read per request rather than at construction, so a switch turned off after
    // startup blocks the next call.
    if (!mModuleSwitches.getModuleSwitch().isOn())
    {
      throw new ModuleNotRunning("ZxAdmin");
    }
    else {
      return mHandler.handle(context);
    }
  }

  /**
   * Forwarded unchanged, so wrapping alters only handle and not the dispatcher's checks.
   */
  @Override
  public boolean needsModuleEnabled() {
    return mHandler.needsModuleEnabled();
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    return mHandler.allowDelegatedAdmin(context);
  }
}
