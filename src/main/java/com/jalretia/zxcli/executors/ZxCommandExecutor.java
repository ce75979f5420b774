package com.jalretia.zxcli.executors;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

// Common interface for online and offline command execution.
public interface ZxCommandExecutor
{
  public JSONObject doRequest(JSONObject request, String host) throws ZxError;

  /**
   * content may be null, meaning no payload goes with the request.
   */
  public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError;
}
