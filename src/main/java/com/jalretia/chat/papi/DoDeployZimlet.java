/*
 * Deploys the latest chat zimlet through ZxChatZimlet.deployLatestVersion. A failure throws
 * UnableToDeployChatZimletError carrying the returned message. On success it reports the version
 * that provisioning now lists.
 */
package com.jalretia.chat.papi;

import com.google.inject.Inject;
import com.jalretia.chat.ZxChatZimlet;
import com.jalretia.lib.Error.UnableToDeployChatZimletError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.ZxPair;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class DoDeployZimlet extends ZEPAPIHandler
{
  private final ZxChatZimlet mChatZimlet;

  @Inject
  public DoDeployZimlet(ZxChatZimlet chatZimlet)
  {
    mChatZimlet = chatZimlet;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    ZxPair<Boolean, String> res = mChatZimlet.deployLatestVersion();

    if( !res.first() ) {
      throw new UnableToDeployChatZimletError(res.second());
    }

    // Uses the uncached lookup, so the reply reflects the deploy just made. It is "0.0" if no
    // matching zimlet is listed.
    String deployedVersion = mChatZimlet.getCurrentVersion();
    resp.setOk()
      .setResponse(
        new JSONObject()
        .put("message", "Zimlet deployed")
        .put("deployedVersion", deployedVersion)
      );

    return resp;
  }
}
