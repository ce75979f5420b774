/*
 * Writes a buddy-request event as a type 5 JSON entry with the sender, the friend being added, the
 * nickname and the group.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventFriendAdded;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A buddy request, for the user asked (from the asker) or for the asker itself.
 */
public class EventFriendAddedEncoder implements SoapEncoder {

  private final EventFriendAdded mEvent;

  public EventFriendAddedEncoder(EventFriendAdded event) {
    mEvent = event;
  }

  /**
   * target is not used. timestampSent is the server time when the entry is written, not a time
   * taken from the event.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 5);
    message.put("from", mEvent.getSender().toString());
    message.put("to", mEvent.getFriendToAdd().toString());
    message.put("nickname", mEvent.getNickname());
    message.put("group", mEvent.getGroup());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
