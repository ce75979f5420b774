/*
 * Wraps another API handler with a backup module switch test: handle reads the switch on every
 * call, throws ModuleNotRunning while it is off and otherwise delegates. needsModuleEnabled and
 * allowDelegatedAdmin simply forward, so the wrapper answers those checks exactly as the inner
 * handler would.
 */
package com.jalretia.backup.papi;

import com.jalretia.backup.services.BackupModuleSwitches;
import com.jalretia.lib.Error.ModuleNotRunning;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

import org.jetbrains.annotations.NotNull;

public class BackupThreadCheck extends ZEPAPIHandler
{

  @NotNull private final ZEPAPIHandler mHandler;
  private final BackupModuleSwitches   mModuleSwitches;

  public BackupThreadCheck(
      BackupModuleSwitches moduleSwitches,
      @NotNull ZEPAPIHandler handler
  ) {
    mHandler = handler;
    mModuleSwitches = moduleSwitches;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException {
    // Read per request, so turning the switch on or off takes effect without registering the
    // handlers again.
    if(!mModuleSwitches.getModuleSwitch().isOn()){
      throw new ModuleNotRunning("ZxBackup");
    }
    return mHandler.handle(context);
  }

  @Override
  public boolean needsModuleEnabled() {
    return mHandler.needsModuleEnabled();
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context) {
    return mHandler.allowDelegatedAdmin(context);
  }
}
