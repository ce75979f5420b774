// Stand-in for the host mail server's API (org.openzal.zal): an item id qualified by its account id ("<accountId>/<itemId>").
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class ZimbraItemId
{
  @NotNull private final ZimbraId mAccountId;
  private final int mItemId;

  public ZimbraItemId(@NotNull ZimbraId accountId, int itemId)
  {
    mAccountId = accountId;
    mItemId = itemId;
  }

  public ZimbraItemId(@NotNull String accountId, int itemId)
  {
    this(new ZimbraId(accountId), itemId);
  }

  @NotNull
  public static ZimbraItemId fromString(@NotNull String value)
  {
    int sep = value.lastIndexOf('/');
    if (sep < 0)
    {
      throw new IllegalArgumentException("invalid item id: " + value);
    }
    return new ZimbraItemId(value.substring(0, sep), Integer.parseInt(value.substring(sep + 1).trim()));
  }

  @NotNull
  public ZimbraId getAccountId()
  {
    return mAccountId;
  }

  public int getItemId()
  {
    return mItemId;
  }

  @Override
  public String toString()
  {
    return mAccountId.getId() + "/" + mItemId;
  }

  public boolean equals(ZimbraItemId other)
  {
    return other != null && mItemId == other.mItemId && mAccountId.equals(other.mAccountId);
  }

  @Override
  public boolean equals(Object other)
  {
    return other instanceof ZimbraItemId && equals((ZimbraItemId) other);
  }

  @Override
  public int hashCode()
  {
    return mAccountId.hashCode() * 31 + mItemId;
  }
}
