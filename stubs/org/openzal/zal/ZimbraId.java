// Stand-in for the host mail server's API (org.openzal.zal): an account/object id value.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class ZimbraId
{
  @NotNull private final String mId;

  public ZimbraId(@NotNull String id)
  {
    mId = id;
  }

  @NotNull
  public String getId()
  {
    return mId;
  }

  @Override
  public String toString()
  {
    return mId;
  }

  public boolean equals(ZimbraId other)
  {
    return other != null && mId.equals(other.mId);
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof ZimbraId && equals((ZimbraId) other);
  }

  @Override
  public int hashCode()
  {
    return mId.hashCode();
  }
}
