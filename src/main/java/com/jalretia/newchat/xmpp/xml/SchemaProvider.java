/*
 * Compiles W3C XML schemas found on the class path and caches the result per name for the life of
 * the singleton. getSchema first checks the schema with XMLSchemaReader, which resolves includes
 * through SchemaLoader and collects error text in a ParsingController. Only when that check yields
 * a grammar is the resource opened again to build the Stax2 validation schema that readers
 * validate against. getSchema is synchronized, so concurrent first requests for a name compile it
 * once.
 */
package com.jalretia.newchat.xmpp.xml;

import com.google.inject.Singleton;
import com.sun.msv.grammar.xmlschema.XMLSchemaGrammar;
import com.sun.msv.reader.xmlschema.XMLSchemaReader;
import org.codehaus.stax2.validation.XMLValidationSchema;
import org.codehaus.stax2.validation.XMLValidationSchemaFactory;
import org.xml.sax.InputSource;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.stream.XMLStreamException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * The XML schemas stanzas are checked against, read once from the class path by name; a schema
 * with errors is refused with all its errors in the message.
 */
@Singleton
public class SchemaProvider
{
  /**
   * Reads schemas (and what they include) from the class path.
   */
  public static class SchemaLoader
  {
    /**
     * Keeps only the text after the last slash of systemId and loads that name from the root of
     * the class path, so "a/b/x.xsd" and "x.xsd" resolve to the same resource. A null systemId or
     * a missing resource gives null.
     */
    public InputSource resolveEntity(String publicId, String systemId)
    {
      if (systemId == null)
      {
        return null;
      }
      String name = systemId.substring(systemId.lastIndexOf('/') + 1);
      InputStream in = SchemaProvider.class.getClassLoader().getResourceAsStream(name);
      if (in == null)
      {
        return null;
      }
      InputSource source = new InputSource(in);
      source.setSystemId(name);
      return source;
    }
  }

  private final SchemaLoader                     mSchemaLoader = new SchemaLoader();
  private final Map<String, XMLValidationSchema> mSchemas      = new HashMap<String, XMLValidationSchema>();

  public synchronized XMLValidationSchema getSchema(String name) throws XMLStreamException
  {
    XMLValidationSchema schema = mSchemas.get(name);
    if (schema != null)
    {
      return schema;
    }
    InputSource source = mSchemaLoader.resolveEntity(null, name);
    if (source == null)
    {
      throw new XMLStreamException("schema " + name + " not found");
    }
    SAXParserFactory factory = SAXParserFactory.newInstance();
    factory.setNamespaceAware(true);
    ParsingController controller = new ParsingController(mSchemaLoader);
    // A null grammar means the schema had errors. The controller has gathered their text, and that
    // text becomes the exception message.
    XMLSchemaGrammar grammar = XMLSchemaReader.parse(source, factory, controller);
    if (grammar == null)
    {
      throw new XMLStreamException("invalid schema " + name + ": " + controller.mErrorMsg);
    }
    // The first stream was consumed by the check parse, so the resource is opened a second time
    // for the validation schema factory.
    InputSource again = mSchemaLoader.resolveEntity(null, name);
    schema = XMLValidationSchemaFactory.newInstance(XMLValidationSchema.SCHEMA_ID_W3C_SCHEMA).createSchema(again.getByteStream());
    mSchemas.put(name, schema);
    return schema;
  }
}
