/*
 * Answers a request to enable or disable the XMPP server by reading the status parameter, and
 * always returns a response with ok false. Both enable and disable report that the command is not
 * implemented, and any other value is reported as an invalid status. No server state is changed.
 */
package com.jalretia.chat.papi;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;

public class EnableDisableXMPPServerHandler extends ZEPAPIHandler
{
  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    String status = context.getParameter("status");

    ZEPAPIResponse resp = new ZEPAPIResponse();
    // Matching ignores case, so values such as ENABLE or Disable take the matching branch.
    if( status.equalsIgnoreCase("enable") )
    {
      resp.json().put("error","xmppserver command not implemented yet!");
      resp.json().put("ok",false);
      resp.json().put("nested",false);
    }
    else
    if( status.equalsIgnoreCase("disable") )
    {
      resp.json().put("error","xmppserver command not implemented yet!");
      resp.json().put("ok",false);
      resp.json().put("nested",false);
    }
    else
    {
      resp.json().put("error","Invalid status " + status);
      resp.json().put("ok",false);
      resp.json().put("nested",false);
    }
    return resp;
  }
}
