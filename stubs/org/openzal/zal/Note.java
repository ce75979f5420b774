// Stand-in for the host mail server's API (org.openzal.zal): a note (type 9); its text is the item's subject.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Note extends Item
{
  public Note(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  @NotNull
  public String getText()
  {
    return mData.subject == null ? "" : mData.subject;
  }

  /**
   * Position and size of the note as written ("x,y,width,height"), null when not set.
   */
  @Nullable
  public String getBounds()
  {
    return getMetadata().get("bounds");
  }

  /**
   * Name of the account whose mailbox holds the note.
   */
  @NotNull
  public String getSender()
  {
    if (mMailbox == null)
    {
      return "";
    }
    Account account = mMailbox.getAccount();
    return account == null ? "" : account.getName();
  }
}
