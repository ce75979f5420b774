// Stand-in for the host mail server's API (org.openzal.zal): how a rights target is named.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public enum Targetby
{
  id,
  name;

  @NotNull
  public static Targetby fromString(@NotNull String value)
  {
    return valueOf(value);
  }
}
