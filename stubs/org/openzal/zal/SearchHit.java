// Stand-in for the host mail server's API (org.openzal.zal): one hit of a mailbox search.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;

public class SearchHit
{
  @NotNull private final Item mItem;

  public SearchHit(@NotNull Item item)
  {
    mItem = item;
  }

  public int getItemId()
  {
    return mItem.getId();
  }

  @NotNull
  public Item getMailItem()
  {
    return mItem;
  }

  @NotNull
  public ZimbraItemId getZimbraItemId()
  {
    return new ZimbraItemId(mItem.getMailbox().getAccountId(), mItem.getId());
  }
}
