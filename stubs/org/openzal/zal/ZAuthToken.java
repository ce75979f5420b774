// Stand-in for the host mail server's API (org.openzal.zal): an auth token as a client sends it.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class ZAuthToken
{
  private final String mValue;

  public ZAuthToken(@NotNull String value)
  {
    mValue = value;
  }

  @NotNull
  public String getValue()
  {
    return mValue;
  }
}
