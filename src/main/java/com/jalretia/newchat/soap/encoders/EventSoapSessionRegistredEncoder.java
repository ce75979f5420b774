/*
 * Tells the web client that its session is registered, sending the session id and the sender's
 * resource address as one JSON message appended to the response.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventSoapSessionRegistred;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * The session of the web client is open.
 */
public class EventSoapSessionRegistredEncoder implements SoapEncoder {

  private final EventSoapSessionRegistred mEvent;

  public EventSoapSessionRegistredEncoder(EventSoapSessionRegistred event) {
    mEvent = event;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 14);
    // The id is sent as its string form, which is the value the client has to present again to
    // refer to this session.
    message.put("session_id", mEvent.getSessionId().toString());
    // The resource address of the sender, not its plain toString form.
    message.put("address", mEvent.getSender().resourceAddress());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
