/*
 * Extends the kXML serializer so that the xmlpull indentation property also works. That property
 * only switches the indent-output feature on or off. Every other property goes to the parent
 * unchanged.
 */
package com.jalretia.lib;

import org.kxml2.io.KXmlSerializer;

/**
 * XML serializer that also takes the xmlpull indentation property: a non-empty indentation turns
 * on indented output, one line per tag.
 */
public class ZEMXSerializer extends KXmlSerializer
{
  private static final String PROPERTY_INDENTATION = "http://xmlpull.org/v1/doc/properties.html#serializer-indentation";
  private static final String FEATURE_INDENT_OUTPUT = "http://xmlpull.org/v1/doc/features.html#indent-output";

  @Override
  public void setProperty(String name, Object value)
  {
    if (PROPERTY_INDENTATION.equals(name))
    {
      // Only the value's emptiness is used, not its characters, so "\t" and "    " give the same
      // output. A null or empty value turns indenting off.
      setFeature(FEATURE_INDENT_OUTPUT, value != null && !value.toString().isEmpty());
      return;
    }
    super.setProperty(name, value);
  }
}
