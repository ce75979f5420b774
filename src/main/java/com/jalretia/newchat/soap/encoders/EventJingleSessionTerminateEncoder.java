/*
 * Encodes a session-terminate Jingle event as a type 29 message with the same header fields as
 * EventJingleEncoder. Its "data" carries only the termination reason, with no contents or groups.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.lib.json.JSONObject;
import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventJingle;
import com.jalretia.newchat.events.EventJingleSessionTerminate;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

public class EventJingleSessionTerminateEncoder implements SoapEncoder {

  /**
   * Typed as the general EventJingle, but its only assignment is the constructor's
   * EventJingleSessionTerminate, so the cast in encode always succeeds.
   */
  private final EventJingle mEventJingle;

  public EventJingleSessionTerminateEncoder(EventJingleSessionTerminate eventJingle) {
    mEventJingle = eventJingle;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {
    JSONObject objResp;
    JSONObject objData;
    objResp = new JSONObject();
    objData = new JSONObject();
    objResp.put("type", 29);

    objResp.put("from", mEventJingle.getSender().resourceAddress());
    objResp.put("to", target.resourceAddress());
    objResp.put("id", mEventJingle.getId());
    objResp.put("action", mEventJingle.getAction().toString());
    objResp.put("initiator", mEventJingle.getInitiator());
    objResp.put("sid", mEventJingle.getSid());

    objData.put("reason", ((EventJingleSessionTerminate)mEventJingle).getReason().toString());

    objResp.put("data", objData);

    response.addResponse(objResp);
  }
}
