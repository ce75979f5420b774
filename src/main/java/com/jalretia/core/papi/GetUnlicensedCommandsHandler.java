/*
 * Lists, for each module from ModuleProvider, the commands that can run without that module being
 * enabled. For every module it walks the handler provider's command names, asks each handler
 * needsModuleEnabled, and keeps the names that answer false. The result is keyed by module name.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.base.ModuleProvider;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.PapiHandlerProvider;
import com.jalretia.lib.ZEModule;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class GetUnlicensedCommandsHandler extends ZEPAPIHandler
{
  private final ModuleProvider mModuleProvider;

  @Inject
  public GetUnlicensedCommandsHandler(ModuleProvider moduleProvider)
  {
    mModuleProvider = moduleProvider;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    JSONObject jsonModules = new JSONObject();


    for ( ZEModule module : mModuleProvider.getModules())
    {
      String moduleName = module.getModuleName();
      PapiHandlerProvider handlerProvider = module.getHandlerProvider();
      JSONArray commands = new JSONArray();

      // "getPublicProperties" is placed first in every module's list, regardless of which handlers
      // the module registers.
      commands.put("getPublicProperties");

      for ( String commandName : handlerProvider.handlerList())
      {
        ZEPAPIHandler handler = handlerProvider.getHandler( commandName );
        // A handler is fetched for each name only to read this flag. Handlers returning true are
        // left out of the list.
        if ( ! handler.needsModuleEnabled() )
        {
          commands.put(commandName);
        }
      }

      jsonModules.put(moduleName, commands);
    }

    resp.json().put("response", jsonModules);
    resp.setOk();
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }

  @Override
  public boolean allowDelegatedAdmin(final ZEPAPIContext context)
  {
    return true;
  }
}
