// Stand-in for the host mail server's API (org.openzal.zal): an outgoing SOAP request element built by attributes.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.soap.SoapNode;

import java.util.LinkedHashMap;
import java.util.Map;

public class XMLElement
{
  private final String              mName;
  private final Map<String, String> mAttributes;

  public XMLElement(@NotNull String name)
  {
    mName = name;
    mAttributes = new LinkedHashMap<String, String>();
  }

  @NotNull
  public String getName()
  {
    return mName;
  }

  /**
   * Sets (or replaces) an attribute; a null value removes it.
   */
  public void addAttribute(@NotNull String name, Object value)
  {
    if (value == null) {
      mAttributes.remove(name);
    } else {
      mAttributes.put(name, String.valueOf(value));
    }
  }

  @Override
  public XMLElement clone()
  {
    XMLElement copy = new XMLElement(mName);
    copy.mAttributes.putAll(mAttributes);
    return copy;
  }

  @NotNull
  public SoapNode toSoapNode()
  {
    SoapNode node = new SoapNode(mName);
    node.getParameterMap().putAll(mAttributes);
    return node;
  }
}
