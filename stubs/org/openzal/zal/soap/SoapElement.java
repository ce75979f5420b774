// Stand-in for the host mail server's API (org.openzal.zal): an element of a SOAP answer.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.exceptions.InvalidRequestException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SoapElement
{
  private final SoapNode mNode;

  public SoapElement(@NotNull SoapNode node)
  {
    mNode = node;
  }

  @NotNull
  public String getName()
  {
    return mNode.getName();
  }

  @NotNull
  public String getAttribute(@NotNull String name)
  {
    String value = mNode.getParameter(name, null);
    if (value == null) {
      throw new InvalidRequestException("Missing attribute " + name + " in " + mNode.getName());
    }
    return value;
  }

  public long getAttributeLong(@NotNull String name)
  {
    String value = getAttribute(name);
    try
    {
      return Long.parseLong(value);
    }
    catch (NumberFormatException e)
    {
      throw new InvalidRequestException("Attribute " + name + " is not a number: " + value);
    }
  }

  /**
   * The elements reached by following the child names of the path from this element.
   */
  @NotNull
  public List<SoapElement> getPathElementList(@NotNull String[] path)
  {
    List<SoapNode> current = Collections.singletonList(mNode);
    for (String name : path)
    {
      List<SoapNode> next = new ArrayList<SoapNode>();
      for (SoapNode node : current)
      {
        for (SoapNode child : node.getChildren())
        {
          if (child.getName().equals(name)) {
            next.add(child);
          }
        }
      }
      current = next;
    }
    List<SoapElement> result = new ArrayList<SoapElement>(current.size());
    for (SoapNode node : current) {
      result.add(new SoapElement(node));
    }
    return result;
  }
}
