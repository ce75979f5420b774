/*
 * Sends one user's new status to one receiver as a JSON message; the same event is encoded once
 * for each target, and each copy names that target in its to field.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventStatusChanged;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A buddy's (or the user's own) new status.
 */
public class EventStatusChangedEncoder implements SoapEncoder {

  private final EventStatusChanged mEvent;

  public EventStatusChangedEncoder(EventStatusChanged event) {
    mEvent = event;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 4);
    message.put("from", mEvent.getSender().toString());
    message.put("to", target.toString());
    // The byte from StatusType.toByte, so AVAILABLE is sent as 0, AWAY as 1 and OFFLINE as 4, not
    // as the enum name.
    message.put("statusType", mEvent.getStatus().getType().toByte());
    message.put("message", mEvent.getStatus().getText());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
