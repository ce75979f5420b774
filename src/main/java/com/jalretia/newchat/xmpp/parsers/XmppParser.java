/*
 * Base of the stanza parsers. A subclass passes a schema name (or null), the input stream and the
 * schema provider, then inside parse gets a reader from getStreamReader and pulls events from it.
 * The reader is namespace-aware and has DTD support switched off. With a schema name the reader
 * validates while it reads, so a stanza that breaks the schema shows up as an XMLStreamException
 * during parse.
 */
package com.jalretia.newchat.xmpp.parsers;

import com.jalretia.newchat.xmpp.xml.SchemaProvider;
import org.codehaus.stax2.XMLInputFactory2;
import org.codehaus.stax2.XMLStreamReader2;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import java.io.InputStream;

/**
 * Reads one stanza; with a schema name the stanza is validated against that schema while read.
 */
public abstract class XmppParser
{
  private final String         mSchemaName;
  private final InputStream    mInputStream;
  private final SchemaProvider mSchemaProvider;

  public XmppParser(String schemaName, InputStream inputStream, SchemaProvider schemaProvider)
  {
    mSchemaName = schemaName;
    mInputStream = inputStream;
    mSchemaProvider = schemaProvider;
  }

  protected XMLStreamReader2 getStreamReader() throws XMLStreamException
  {
    // The cast needs the factory the platform finds to be a Stax2 implementation; otherwise it
    // throws ClassCastException. A new factory and reader are built on every call over the same
    // input stream.
    XMLInputFactory2 factory = (XMLInputFactory2) XMLInputFactory.newInstance();
    factory.setProperty(XMLInputFactory.IS_NAMESPACE_AWARE, true);
    factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
    XMLStreamReader2 reader = (XMLStreamReader2) factory.createXMLStreamReader(mInputStream);
    if (mSchemaName != null)
    {
      // The provider loads and caches the schema on first use, so a missing or invalid schema
      // raises XMLStreamException here, before any event is read.
      reader.validateAgainst(mSchemaProvider.getSchema(mSchemaName));
    }
    return reader;
  }

  protected String emptyStringWhenNull(String value)
  {
    return value == null ? "" : value;
  }

  public abstract void parse() throws XMLStreamException;
}
