/*
 * Writes a friend rename as a type 8 entry; the friend goes under the key buddy, not to, along
 * with the new nickname and group.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventFriendRenamed;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * A buddy has a new nickname.
 */
public class EventFriendRenamedEncoder implements SoapEncoder {

  private final EventFriendRenamed mEvent;

  public EventFriendRenamedEncoder(EventFriendRenamed event) {
    mEvent = event;
  }

  /**
   * target is not used, and timestampSent is the time of writing.
   */
  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject message = new JSONObject();
    message.put("type", 8);
    message.put("from", mEvent.getSender().toString());
    message.put("buddy", mEvent.getFriend().toString());
    message.put("nickname", mEvent.getNickname());
    message.put("group", mEvent.getGroup());
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
