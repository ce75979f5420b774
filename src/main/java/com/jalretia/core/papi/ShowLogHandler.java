/*
 * Answers the "showLog" command with MobileCommandNotSupportedError instead of any log output, and
 * can be called without its module being enabled.
 */
package com.jalretia.core.papi;

import com.jalretia.lib.Error.MobileCommandNotSupportedError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

public class ShowLogHandler extends ZEPAPIHandler
{
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    final ZEPAPIResponse resp = new ZEPAPIResponse();
    encodeError(resp, new MobileCommandNotSupportedError("showLog"));
    return resp;
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
