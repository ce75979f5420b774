/*
 * Builds client request info from only a username, password and device id, passing empty strings
 * or null for every other field.
 */
package com.jalretia.mobile.v2.engine.requests;

import com.jalretia.mobile.v2.as.requests.ClientRequestInfo;

public class RemoteClientRequestInfo extends ClientRequestInfo
{
  public RemoteClientRequestInfo(String username, String password, String deviceId)
  {
    super(username, password, "", "", "", deviceId, null, "", "", "", null);
  }
}
