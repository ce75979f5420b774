// Stand-in for the host mail server's API (org.openzal.zal): a link to an item of another account (type 18).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Link extends Item
{
  public Link(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  @Nullable
  public String getOwnerId()
  {
    return getMetadata().get("zid");
  }

  public int getRemoteId()
  {
    return (int) getMetadata().getLong("rid", -1);
  }

  @Override
  public String toString()
  {
    return "link " + getId() + " (" + getName() + ") -> " + getOwnerId() + ":" + getRemoteId();
  }
}
