/*
 * Encoder contract that writes a chat SOAP response for one specific address.
 */
package com.jalretia.newchat.soap;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.response.ChatSoapResponse;

public interface SoapEncoder extends Encoder
{
  public void encode(ChatSoapResponse response, SpecificAddress address);
}
