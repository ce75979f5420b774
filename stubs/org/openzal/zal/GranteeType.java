// Stand-in for the host mail server's API (org.openzal.zal): the kinds of grantees of an admin right.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public enum GranteeType
{
  GT_USER("usr"),
  GT_GROUP("grp"),
  GT_EXT_GROUP("egp"),
  GT_DOMAIN("dom"),
  GT_AUTHUSER("all"),
  GT_PUBLIC("pub"),
  GT_GUEST("gst"),
  GT_KEY("key");

  @NotNull private final String mCode;

  GranteeType(@NotNull String code)
  {
    mCode = code;
  }

  @NotNull
  public String getCode()
  {
    return mCode;
  }

  @NotNull
  public static GranteeType fromCode(@NotNull String code)
  {
    for (GranteeType type : values())
    {
      if (type.mCode.equalsIgnoreCase(code))
      {
        return type;
      }
    }
    throw new IllegalArgumentException("unknown grantee type: " + code);
  }
}
