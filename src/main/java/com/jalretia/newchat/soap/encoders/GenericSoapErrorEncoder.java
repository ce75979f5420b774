/*
 * Reports an error to the web client as a JSON message carrying the simple class name of the error
 * and its message text.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * An error for the web client: the error class and its message.
 */
public class GenericSoapErrorEncoder implements SoapEncoder {

  private final ZxError mError;

  public GenericSoapErrorEncoder(ZxError error) {
    mError = error;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 0);
    message.put("error", mError.getClass().getSimpleName());
    // String.valueOf turns a null message into the text "null", so the field is never absent.
    message.put("message", String.valueOf(mError.getMessage()));
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
