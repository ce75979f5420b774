/*
 * Encodes a friend-accepted event as one JSON message in the SOAP response. The message runs from
 * the event's sender to the target, with its type and statusType fixed at 2 and 1.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventFriendAccepted;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

public class EventFriendAcceptedEncoder implements SoapEncoder {

  private final EventFriendAccepted mEvent;

  public EventFriendAcceptedEncoder(EventFriendAccepted event) {
    mEvent = event;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {

    String senderString = mEvent.getSender().toString();

    JSONObject message = new JSONObject();

    message.put("type", 2);
    message.put("statusType", 1);
    message.put("from", senderString);
    message.put("to", target.toString());
    // The timestamp is taken when encode runs, not when the event was raised.
    message.put("timestampSent", System.currentTimeMillis());

    response.addResponse(message);
  }
}
