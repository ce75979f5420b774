/*
 * Sends a CLI request to the server on localhost over a ZELinkStream and returns the JSON reply. A
 * ZxError, including connection failures wrapped by sendRequest, comes back as a JSON object with
 * ok false and the error text instead of being thrown.
 */
package com.jalretia.zxcli.executors;

import com.jalretia.lib.Error.UnableToCommunicateWithServerError;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEClientHelper;
import com.jalretia.lib.ZELinkStream;
import com.jalretia.lib.json.JSONObject;

/**
 * This executor sends commands to the local server.
 *
 */
public class ZxOnlineExecutor implements ZxCommandExecutor
{
  private final ZEClientHelper mClientHelper;
  private final boolean        mNoTimeout;

  public ZxOnlineExecutor(boolean noTimeout)
  {
    mNoTimeout = noTimeout;
    mClientHelper = new ZEClientHelper();
  }

  /**
   * Send the JSON command to the local server
   */
  @Override
  public JSONObject doRequest(JSONObject request, String host) throws ZxError
  {
    return doRequest(request, host, null);
  }

  @Override
  public JSONObject doRequest(JSONObject request, String host, byte[] content) throws ZxError
  {
    try
    {
      ZELinkStream stream = sendRequest(request, content, host);

      return stream.getJSON();
    }
    catch (ZxError e){
      JSONObject info = new JSONObject();
      info.put("nested",false);
      info.put("ok",false);
      info.put("error",e.toString());
      return info;
    }
  }

  private ZELinkStream sendRequest(JSONObject request, byte[] content, String host) throws ZxError
  {
    try
    {
      // The host is written into the caller's own request object, and only when the request names
      // no target servers itself.
      if (host != null && !request.has("targetServers"))
      {
        request.put("targetServers", host);
      }

      // The timeout is 120 * 1000 = 120000. With noTimeout it is Integer.MAX_VALUE instead, a
      // keep-alive exchange comes first, and the timeout is then cleared.
      ZELinkStream stream = mClientHelper.openStreamTo("localhost", false, mNoTimeout ? Integer.MAX_VALUE : 120 * 1000);
      if (mNoTimeout)
      {
        stream.sendKeepAliveAndReadReply();
        stream.clearTimeout();
      }
      stream.writeHeader(request);

      if (content != null)
      {
        stream.writeStream(1, content);
      }
      stream.writeEndOfPacket();

      // The reply packet is read before the stream is closed, and doRequest then takes the JSON
      // from the closed stream.
      stream.readPacket();
      stream.close();

      return stream;
    }
    catch (Exception ex)
    {
      ZxError newEx = new UnableToCommunicateWithServerError();
      newEx.initCause(ex);
      throw newEx;
    }
  }
}
