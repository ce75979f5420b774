/*
 * Writes a friend removal as a type 7 entry with the sender and the removed friend only, without
 * nickname or group.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventFriendBackRemove;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A buddy was removed.
 */
public class EventFriendBackRemoveEncoder implements SoapEncoder {

  private final EventFriendBackRemove mEvent;

  public EventFriendBackRemoveEncoder(EventFriendBackRemove event) {
    mEvent = event;
  }

  /**
   * target is not used, and timestampSent is the time of writing.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 7);
    message.put("from", mEvent.getSender().toString());
    message.put("to", mEvent.getFriendToRemove().toString());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
