// Stand-in for the host mail server's API (org.openzal.zal): a saved chat (type 16), stored like a message.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Chat extends Message
{
  public Chat(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }
}
