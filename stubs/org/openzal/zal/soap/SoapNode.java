// Stand-in for the host mail server's API (org.openzal.zal): one element of a SOAP request (attributes, text, children).
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SoapNode
{
  private final String              mName;
  private final Map<String, String> mParameters;
  private final List<SoapNode>      mChildren;
  private       String              mText;

  public SoapNode(@NotNull String name)
  {
    mName = name;
    mParameters = new LinkedHashMap<String, String>();
    mChildren = new ArrayList<SoapNode>();
    mText = "";
  }

  @NotNull
  public String getName()
  {
    return mName;
  }

  @NotNull
  public String getText()
  {
    return mText;
  }

  public void setText(@NotNull String text)
  {
    mText = text;
  }

  public void addChild(@NotNull SoapNode child)
  {
    mChildren.add(child);
  }

  @NotNull
  public List<SoapNode> getChildren()
  {
    return mChildren;
  }

  /**
   * An attribute of the element, else the text of a child element of that name, else the text of an
   * attribute child {@code <a n="name">}, else the default.
   */
  public String getParameter(String name, String defaultValue)
  {
    String value = mParameters.get(name);
    if (value != null) {
      return value;
    }
    SoapNode child = getSubNode(name);
    if (child != null) {
      return child.getText();
    }
    value = getAttrChildren().get(name);
    return value != null ? value : defaultValue;
  }

  /**
   * The texts of the attribute children {@code <a n="name">text</a>} by name (the first of a name).
   */
  @NotNull
  public Map<String, String> getAttrChildren()
  {
    Map<String, String> attrs = new LinkedHashMap<String, String>();
    for (SoapNode child : mChildren)
    {
      String name = child.mParameters.get("n");
      if (child.getName().equals("a") && name != null && !attrs.containsKey(name)) {
        attrs.put(name, child.getText());
      }
    }
    return attrs;
  }

  /**
   * The attributes of the element, live (changes are seen by later readers).
   */
  @NotNull
  public Map<String, String> getParameterMap()
  {
    return mParameters;
  }

  /**
   * The first child element of that name, or null.
   */
  @Nullable
  public SoapNode getSubNode(String name)
  {
    for (SoapNode child : mChildren)
    {
      if (child.getName().equals(name)) {
        return child;
      }
    }
    return null;
  }
}
