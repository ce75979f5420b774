/*
 * Writes the user's own message sent from another session as a type 11 entry.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventMessageBack;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A message the user sent from another session.
 */
public class EventMessageBackEncoder implements SoapEncoder {

  private final EventMessageBack mEvent;

  public EventMessageBackEncoder(EventMessageBack event) {
    mEvent = event;
  }

  /**
   * to is the message's recipient taken from the event, not the polling session's address as in
   * type 1.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 11);
    message.put("from", mEvent.getSender().toString());
    message.put("to", mEvent.getMessageTo().toString());
    message.put("message", mEvent.getMessage());
    message.put("message_id", mEvent.getId().toString());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
