// Stand-in for the host mail server's API (org.openzal.zal): the modifier character of a grant ('-' deny, '+' can delegate, ...).
package org.openzal.zal;

import org.jetbrains.annotations.Nullable;

public class RightModifier
{
  private final char mModifier;

  public RightModifier(char modifier)
  {
    mModifier = modifier;
  }

  /** The modifier of a grant text such as "-" or "+"; null for none. */
  @Nullable
  public static RightModifier fromString(@Nullable String modifier)
  {
    return modifier == null || modifier.isEmpty() ? null : new RightModifier(modifier.charAt(0));
  }

  public char getModifier()
  {
    return mModifier;
  }

  @Override
  public String toString()
  {
    return String.valueOf(mModifier);
  }
}
