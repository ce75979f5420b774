/*
 * Writes an incoming message as a type 1 entry.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventMessage;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A message: sender, receiver, text and the time it was sent.
 */
public class EventMessageEncoder implements SoapEncoder {

  private final EventMessage mEvent;

  public EventMessageEncoder(EventMessage event) {
    mEvent = event;
  }

  /**
   * Two times: timestamp is the event's own value, and timestampSent is the server time of
   * writing. to is the polling session's full address.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 1);
    message.put("from", mEvent.getSender().toString());
    message.put("to", target.toString());
    message.put("message", mEvent.getMessage());
    message.put("message_id", mEvent.getId().toString());
    message.put("timestamp", mEvent.getTimestamp());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
