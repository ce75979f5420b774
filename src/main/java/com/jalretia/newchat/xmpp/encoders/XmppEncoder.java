/*
 * Base for encoders that write one event as XMPP for a given target address onto an output stream.
 * Subclasses obtain their writer from getStreamWriter, which validates the output against a named
 * schema from the provider whenever a schema name was given.
 */
package com.jalretia.newchat.xmpp.encoders;

import com.jalretia.newchat.address.SpecificAddress;
import com.jalretia.newchat.encoding.Encoder;
import com.jalretia.newchat.xmpp.xml.SchemaProvider;
import org.codehaus.stax2.XMLOutputFactory2;
import org.codehaus.stax2.XMLStreamWriter2;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import java.io.OutputStream;

/**
 * Writes an event as a stanza for one target; with a schema name the stanza is validated while written.
 */
public abstract class XmppEncoder implements Encoder
{
  private final String         mSchemaName;
  private final SchemaProvider mSchemaProvider;

  public XmppEncoder(String schemaName, SchemaProvider schemaProvider)
  {
    mSchemaName = schemaName;
    mSchemaProvider = schemaProvider;
  }

  protected XMLStreamWriter2 getStreamWriter(OutputStream outputStream) throws XMLStreamException
  {
    // A new factory on every call; the casts need the installed StAX implementation to be a Stax2
    // one, or they throw ClassCastException.
    XMLOutputFactory2 factory = (XMLOutputFactory2) XMLOutputFactory.newInstance();
    XMLStreamWriter2 writer = (XMLStreamWriter2) factory.createXMLStreamWriter(outputStream, "UTF-8");
    // A null schema name skips validation entirely, and the writer is then a plain UTF-8 writer.
    if (mSchemaName != null)
    {
      writer.validateAgainst(mSchemaProvider.getSchema(mSchemaName));
    }
    return writer;
  }

  public abstract void encode(OutputStream outputStream, SpecificAddress target) throws XMLStreamException;
}
