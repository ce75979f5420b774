// Stand-in for the host mail server's API (org.openzal.zal): the kinds of entries rights are granted on.
package org.openzal.zal.provisioning;

import org.jetbrains.annotations.NotNull;

public enum TargetType
{
  account("account"),
  calresource("calresource"),
  cos("cos"),
  dl("dl"),
  group("group"),
  domain("domain"),
  server("server"),
  ucservice("ucservice"),
  xmppcomponent("xmppcomponent"),
  zimlet("zimlet"),
  config("config"),
  global("global");

  @NotNull private final String mCode;

  TargetType(@NotNull String code)
  {
    mCode = code;
  }

  @NotNull
  public String getCode()
  {
    return mCode;
  }

  @NotNull
  public static TargetType fromString(@NotNull String value)
  {
    for (TargetType type : values())
    {
      if (type.mCode.equalsIgnoreCase(value))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("unknown target type: " + value);
  }
}
