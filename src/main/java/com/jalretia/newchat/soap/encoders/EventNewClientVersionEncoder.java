/*
 * Writes a new-client notice as a type 12 entry holding only the version string and the time of
 * writing.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventNewClientVersion;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A newer web client is installed.
 */
public class EventNewClientVersionEncoder implements SoapEncoder {

  private final EventNewClientVersion mEvent;

  public EventNewClientVersionEncoder(EventNewClientVersion event) {
    mEvent = event;
  }

  /**
   * No sender or recipient fields; target is not used.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 12);
    message.put("version", mEvent.getVersion().toString());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
