/*
 * Wraps another handler and rejects requests with ModuleNotRunning while the Powerstore module
 * switch is off. When the switch is on, handle, needsModuleEnabled and allowDelegatedAdmin are all
 * forwarded to the wrapped handler unchanged.
 */
package com.jalretia.powerstore.papi;

import com.jalretia.lib.Error.ModuleNotRunning;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.powerstore.services.PowerstoreModuleSwitches;

import org.jetbrains.annotations.NotNull;

public class PowerstoreThreadCheck extends ZEPAPIHandler
{
  private final ZEPAPIHandler           mHandler;
  private final PowerstoreModuleSwitches mModuleSwitches;

  public PowerstoreThreadCheck(
      @NotNull PowerstoreModuleSwitches moduleSwitches,
      @NotNull ZEPAPIHandler handler)
  {
    mHandler = handler;
    mModuleSwitches = moduleSwitches;
  }

  /**
   * Process the request and return a response.
   */
  @Override
  public ZEPAPIResponse handle ( ZEPAPIContext context ) throws ZxError, JSONException
  {
    // The switch is read on every request, so turning it on or off takes effect without
    // registering the handler again.
    if( ! mModuleSwitches.getModuleSwitch().isOn() )
    {
      throw new ModuleNotRunning( "ZxPowerstore" );
    }

    return mHandler.handle(context);
  }

  /**
   * Does this API handler require the Powerstore module to be enabled?
   */
  @Override
  public boolean needsModuleEnabled ()
  {
    // The wrapper adds no requirement of its own here; the wrapped handler's answer is returned.
    return mHandler.needsModuleEnabled();
  }

  @Override
  public boolean allowDelegatedAdmin(ZEPAPIContext context)
  {
    // Delegated-admin access is decided by the wrapped handler alone, regardless of the switch.
    return mHandler.allowDelegatedAdmin(context);
  }
}
