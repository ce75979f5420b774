// Stand-in for the host mail server's API (org.openzal.zal): a system flag; flag -n is bit (n - 1) of an item's flags.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class Flag extends Tag
{
  public static final int ID_ATTACHED = -1;
  public static final int ID_REPLIED = -2;
  public static final int ID_FORWARDED = -3;
  public static final int ID_FLAGGED = -4;
  public static final int ID_DRAFT = -5;
  public static final int ID_DELETED = -6;
  public static final int ID_HIGH_PRIORITY = -7;
  public static final int ID_UNREAD = -8;
  public static final int ID_LOW_PRIORITY = -9;
  public static final int ID_NO_INHERIT = -10;
  public static final int ID_UNCACHED = -11;

  public static final int BITMASK_ATTACHED = bitmaskOf(ID_ATTACHED);
  public static final int BITMASK_REPLIED = bitmaskOf(ID_REPLIED);
  public static final int BITMASK_FORWARDED = bitmaskOf(ID_FORWARDED);
  public static final int BITMASK_FLAGGED = bitmaskOf(ID_FLAGGED);
  public static final int BITMASK_DRAFT = bitmaskOf(ID_DRAFT);
  public static final int BITMASK_DELETED = bitmaskOf(ID_DELETED);
  public static final int BITMASK_HIGH_PRIORITY = bitmaskOf(ID_HIGH_PRIORITY);
  public static final int BITMASK_UNREAD = bitmaskOf(ID_UNREAD);
  public static final int BITMASK_LOW_PRIORITY = bitmaskOf(ID_LOW_PRIORITY);
  public static final int BITMASK_NO_INHERIT = bitmaskOf(ID_NO_INHERIT);
  public static final int BITMASK_UNCACHED = bitmaskOf(ID_UNCACHED);

  private static final String[] sNames = {"attached", "replied", "forwarded", "flagged", "draft", "deleted",
    "priority", "unread", "low_priority", "no_inherit", "uncached"};

  public Flag(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  public static int bitmaskOf(int flagId)
  {
    return 1 << (-flagId - 1);
  }

  /**
   * Position of the flag's bit.
   */
  public byte getIndex()
  {
    return (byte) (-getId() - 1);
  }

  @Override
  public long getBitmask()
  {
    int index = getIndex();
    return index < 0 || index > 30 ? 0L : 1L << index;
  }

  @Override
  public String getName()
  {
    String name = super.getName();
    if (name != null && !name.isEmpty())
    {
      return name;
    }
    int index = getIndex();
    return index >= 0 && index < sNames.length ? "\\" + sNames[index] : "\\" + getId();
  }

  /**
   * Flags with negative ids are the system's own.
   */
  public boolean isSystemFlag()
  {
    return getId() < 0;
  }
}
