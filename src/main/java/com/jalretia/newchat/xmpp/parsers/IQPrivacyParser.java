/*
 * Finds the first iq start element in the stanza and keeps its id attribute, or an empty string
 * when the attribute is absent. No schema name is passed, so the stanza is not validated. getId
 * returns the empty string until parse has run.
 */
package com.jalretia.newchat.xmpp.parsers;

import com.jalretia.newchat.xmpp.xml.SchemaProvider;
import org.codehaus.stax2.XMLStreamReader2;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import java.io.InputStream;

/**
 * Reads the id of a privacy-list request (jabber:iq:privacy).
 */
public class IQPrivacyParser extends XmppParser
{
  private String mId = "";

  public IQPrivacyParser(InputStream xmlInputStream, SchemaProvider schemaProvider)
  {
    super(null, xmlInputStream, schemaProvider);
  }

  @Override
  public void parse() throws XMLStreamException
  {
    XMLStreamReader2 sr = getStreamReader();
    while (sr.hasNext())
    {
      // Only the first iq element counts and the loop stops there; a stream that ends without one
      // leaves the id empty.
      if (sr.next() == XMLStreamConstants.START_ELEMENT && sr.getLocalName().equals("iq"))
      {
        mId = emptyStringWhenNull(sr.getAttributeValue(null, "id"));
        break;
      }
    }
    sr.close();
  }

  public String getId()
  {
    return mId;
  }
}
