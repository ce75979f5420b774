/*
 * Builds a stanza writer bound to a given XMPP connection handler.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.newchat.xmpp.netty.StanzaProcessor;
import com.jalretia.newchat.xmpp.netty.StanzaWriter;

public interface StanzaWriterFactory
{
  public StanzaWriter create(StanzaProcessor.XmppConnectionHandler connectionHandler);
}
