/*
 * Builds the web-client form of a relationships event: every relationship from the event becomes
 * one JSON object, and the objects are collected into a single message that is appended to the
 * response.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.Relationship;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventGetRelationships;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

/**
 * The buddy list: address, nickname, group and relationship type of each buddy.
 */
public class EventRelationshipEncoder implements SoapEncoder {

  private final EventGetRelationships mEvent;

  public EventRelationshipEncoder(EventGetRelationships event) {
    mEvent = event;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONArray buddies = new JSONArray();
    // One object per relationship, in the order the event returns them; an event with no
    // relationships still produces a message, with an empty buddy_list array.
    for (Relationship relationship : mEvent.getRelationships()) {
      JSONObject buddy = new JSONObject();
      buddy.put("buddy", relationship.getBuddyAddress().toString());
      buddy.put("nickname", relationship.getBuddyNickname());
      buddy.put("group", relationship.getGroup());
      buddy.put("relationshipType", relationship.getType().toString());
      buddies.put(buddy);
    }
    JSONObject message = new JSONObject();
    message.put("type", 13);
    message.put("buddy_list", buddies);
    // The time of encoding, not the time of the event, so two encodings of the same event carry
    // different stamps.
    message.put("timestampSent", System.currentTimeMillis());
    response.addResponse(message);
  }
}
