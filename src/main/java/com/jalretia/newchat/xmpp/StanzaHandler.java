/*
 * Contract for stanza handlers: parse reads the stanza bytes against a schema provider, then
 * handle turns the parsed result into chat operations.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;

import java.io.ByteArrayInputStream;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public interface StanzaHandler
{
  List<ChatOperation> handle();

  public void parse(ByteArrayInputStream xmlInputStream, SchemaProvider schemaProvider) throws XMLStreamException;
}
