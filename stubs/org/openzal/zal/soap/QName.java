// Stand-in for the host mail server's API (org.openzal.zal): the element name and namespace a SOAP request is routed by.
package org.openzal.zal.soap;

import org.jetbrains.annotations.NotNull;

public class QName
{
  private final String mName;
  private final String mNamespace;

  public QName(@NotNull String name, @NotNull String namespace)
  {
    mName = name;
    mNamespace = namespace;
  }

  @NotNull
  public String getName()
  {
    return mName;
  }

  @NotNull
  public String getNamespace()
  {
    return mNamespace;
  }

  @Override
  public boolean equals(Object other)
  {
    if (!(other instanceof QName)) {
      return false;
    }
    QName qName = (QName) other;
    return mName.equals(qName.mName) && mNamespace.equals(qName.mNamespace);
  }

  @Override
  public int hashCode()
  {
    return 31 * mName.hashCode() + mNamespace.hashCode();
  }

  @Override
  public String toString()
  {
    return "{" + mNamespace + "}" + mName;
  }
}
