/*
 * Handles a privacy IQ stanza in two steps. First, parse reads the stanza bytes with a parser
 * built on the given schema provider and keeps that parser. Then handle answers with one operation
 * that sends the privacy list, tied to the stanza's id.
 */
package com.jalretia.newchat.xmpp;

import com.jalretia.newchat.events.EventId;
import com.jalretia.newchat.operations.ChatOperation;
import com.jalretia.newchat.operations.SendPrivacyList;
import com.jalretia.newchat.xmpp.parsers.IQPrivacyParser;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;

public class IQPrivacyHandler implements StanzaHandler
{
  private final XmppSession  mSession;
  private       IQPrivacyParser mParser;

  public IQPrivacyHandler(XmppSession session)
  {
    mSession = session;
  }

  @Override
  public List<ChatOperation> handle()
  {
    // Requires parse to have run first, since mParser stays null until then.
    EventId eventId = EventId.fromString(mParser.getId());
    return Arrays.<ChatOperation>asList(new SendPrivacyList(mSession, eventId));
  }

  @Override
  public void parse(final ByteArrayInputStream xmlInputStream, final SchemaProvider schemaProvider) throws XMLStreamException
  {
    mParser = new IQPrivacyParser(xmlInputStream, schemaProvider);
    mParser.parse();
  }
}
