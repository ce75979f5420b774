/*
 * Exposes the delete-all-delegated-rights action under this command. It passes the context
 * straight to the injected DoDeleteAllDelegatedRightsHandler and returns that handler's reply, or
 * its exception, unchanged. The wrapper itself reports that no enabled module is needed.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.admin.papi.DoDeleteAllDelegatedRightsHandler;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

public class ResetDelegatedRightsHandler extends ZEPAPIHandler
{
  private final DoDeleteAllDelegatedRightsHandler mDoDeleteAllDelegatedRightsHandler;

  @Inject
  public ResetDelegatedRightsHandler(
      DoDeleteAllDelegatedRightsHandler doDeleteAllDelegatedRightsHandler
  )
  {
    mDoDeleteAllDelegatedRightsHandler = doDeleteAllDelegatedRightsHandler;
  }

  @Override
  public ZEPAPIResponse handle(final ZEPAPIContext context) throws ZxError, JSONException
  {
    // Only the wrapped handler's handle method runs here. Its needsModuleEnabled and
    // allowDelegatedAdmin are not consulted by this wrapper.
    return mDoDeleteAllDelegatedRightsHandler.handle(context);
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
