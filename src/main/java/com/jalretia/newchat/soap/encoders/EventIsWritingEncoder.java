/*
 * Encodes an is-writing event as one type 9 JSON message carrying the writing state from the
 * event's sender to the target.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.WritingState;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventIsWriting;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

public class EventIsWritingEncoder implements SoapEncoder {

  private final EventIsWriting mEvent;

  public EventIsWritingEncoder(EventIsWriting event) {
    mEvent = event;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    WritingState state = mEvent.getState();

    JSONObject message = new JSONObject();
    message.put("type", 9);
    // The WritingState object is put as is, so its JSON form depends on how the JSON library turns
    // that type into a value.
    message.put("writingValue", state);
    message.put("timestampSent", System.currentTimeMillis());
    message.put("from", mEvent.getSender().toString());
    message.put("to", target.toString());

    response.addResponse(message);
  }
}
