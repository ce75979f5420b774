// Stand-in for the host mail server's API (org.openzal.zal): a comment on an item (type 17); text and author in its metadata.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Comment extends Item
{
  public Comment(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  @NotNull
  public String getText()
  {
    String text = getMetadata().get("text");
    return text == null ? (mData.subject == null ? "" : mData.subject) : text;
  }

  @Nullable
  public String getCreatorAccountId()
  {
    return getMetadata().get("cr");
  }
}
