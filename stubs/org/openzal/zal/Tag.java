// Stand-in for the host mail server's API (org.openzal.zal): a tag item (type 3); tags with ids 64..126 also have a bit.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Tag extends Item
{
  static final int FIRST_TAG_ID = 64;
  static final int MAX_TAG_BITS = 63;

  public Tag(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  /**
   * The tag's bit in a tags bitmask: bit (id - 64), 0 for a tag out of that range.
   */
  public long getBitmask()
  {
    int bit = getId() - FIRST_TAG_ID;
    if (bit < 0 || bit >= MAX_TAG_BITS)
    {
      return 0L;
    }
    return 1L << bit;
  }

  /**
   * The tag's own metadata (color and the like) as stored in its row.
   */
  @NotNull
  public String encodeSubmetadataForItemType()
  {
    return getMetadata().toString();
  }
}
