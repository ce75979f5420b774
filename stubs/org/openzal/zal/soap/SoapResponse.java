// Stand-in for the host mail server's API (org.openzal.zal): the values a SOAP handler answers with.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapResponse
{
  private final Map<String, Object> mValues;
  private final List<SoapNode>      mNodes;

  public SoapResponse()
  {
    mValues = new LinkedHashMap<String, Object>();
    mNodes = new ArrayList<SoapNode>();
  }

  /**
   * A child element of the answer (the stand-in host's own handlers answer with lists this way).
   */
  public void addNode(@NotNull SoapNode node)
  {
    mNodes.add(node);
  }

  @NotNull
  public List<SoapNode> getNodes()
  {
    return mNodes;
  }

  public void setValue(String key, String value)
  {
    mValues.put(key, value);
  }

  public void setValue(String key, boolean value)
  {
    mValues.put(key, value);
  }

  public void setValue(String key, long value)
  {
    mValues.put(key, value);
  }

  @NotNull
  public Map<String, Object> getValues()
  {
    return mValues;
  }
}
