/*
 * Accumulates JSON objects in the order they are added and writes them into the host SOAP response
 * as one string under "responses".
 */
package com.jalretia.newchat.response;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import org.openzal.zal.soap.SoapResponse;

/**
 * Collects the encoded events of one chat SOAP answer; written into the host answer as the
 * "responses" JSON array.
 */
public class ChatSoapResponse
{
  private final SoapResponse mSoapResponse;
  private final JSONArray    mResponses;

  public ChatSoapResponse(SoapResponse soapResponse)
  {
    mSoapResponse = soapResponse;
    mResponses = new JSONArray();
  }

  public void addResponse(JSONObject response)
  {
    mResponses.put(response);
  }

  public int size()
  {
    return mResponses.length();
  }

  /**
   * The array is turned into text at this call, so responses added afterwards are left out unless
   * write is called again.
   */
  public void write()
  {
    mSoapResponse.setValue("responses", mResponses.toString());
  }
}
