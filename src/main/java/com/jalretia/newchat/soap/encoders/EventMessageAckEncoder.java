/*
 * Writes a delivery ack as a type 10 entry carrying the message id.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventMessageAck;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A message of the user was delivered.
 */
public class EventMessageAckEncoder implements SoapEncoder {

  private final EventMessageAck mEvent;

  public EventMessageAckEncoder(EventMessageAck event) {
    mEvent = event;
  }

  /**
   * from is the receiver of the acknowledged message, and to is the polling session's full address
   * rather than an address from the event.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 10);
    message.put("from", mEvent.getReceiver().toString());
    message.put("to", target.toString());
    message.put("message_id", mEvent.getId().toString());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
