/*
 * Holds the friend-back-accepted event given to the constructor, so it can be handled as a
 * SoapEncoder like the other event encoders.
 */
package com.jalretia.newchat.soap.encoders;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.events.EventFriendBackAccepted;
import com.jalretia.newchat.response.ChatSoapResponse;
import com.jalretia.newchat.soap.SoapEncoder;

public class EventFriendBackAcceptedEncoder implements SoapEncoder {

  private EventFriendBackAccepted mEvent;

  public EventFriendBackAcceptedEncoder(EventFriendBackAccepted eventFriendBackAccepted) {
    mEvent = eventFriendBackAccepted;
  }

  @Override public void encode(ChatSoapResponse response, SpecificAddress target) {

  }
}
