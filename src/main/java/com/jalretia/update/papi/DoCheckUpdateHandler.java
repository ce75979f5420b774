/*
 * Answers an update-check request by running the injected check command and returning the JSON it
 * produces as an OK response.
 */
package com.jalretia.update.papi;

import com.google.inject.Inject;
import com.jalretia.lib.DoCheckUpdateCommand;
import com.jalretia.lib.Error.UnableToCheckUpdatesError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

public class DoCheckUpdateHandler extends ZEPAPIHandler
{
  private final DoCheckUpdateCommand mDoCheckUpdateCommand;

  @Inject
  public DoCheckUpdateHandler(DoCheckUpdateCommand doCheckUpdateCommand)
  {
    mDoCheckUpdateCommand = doCheckUpdateCommand;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    ZEPAPIResponse resp = new ZEPAPIResponse();
    try {
      JSONObject updateInfo = mDoCheckUpdateCommand.execute();
      return resp.setResponse(updateInfo).setOk();
    } catch (UnableToCheckUpdatesError err) {
      // Only a failure to check is turned into an error response here; any other ZxError or
      // JSONException from the command still propagates to the caller.
      return encodeError(err);
    }
  }

  @Override
  public boolean needsModuleEnabled()
  {
    return false;
  }
}
