// Stand-in for the host mail server's API (org.openzal.zal): the kinds of mailbox items and their type codes.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum MailItemType
{
  UNKNOWN((byte) -1, "unknown"),
  FOLDER((byte) 1, "folder"),
  SEARCHFOLDER((byte) 2, "search"),
  TAG((byte) 3, "tag"),
  CONVERSATION((byte) 4, "conversation"),
  MESSAGE((byte) 5, "message"),
  CONTACT((byte) 6, "contact"),
  DOCUMENT((byte) 8, "document"),
  NOTE((byte) 9, "note"),
  FLAG((byte) 10, "flag"),
  APPOINTMENT((byte) 11, "appointment"),
  VIRTUAL_CONVERSATION((byte) 12, "virtual conversation"),
  MOUNTPOINT((byte) 13, "mountpoint"),
  WIKI((byte) 14, "wiki"),
  TASK((byte) 15, "task"),
  CHAT((byte) 16, "chat"),
  COMMENT((byte) 17, "comment"),
  LINK((byte) 18, "link");

  private final byte mCode;
  @NotNull private final String mName;

  MailItemType(byte code, @NotNull String name)
  {
    mCode = code;
    mName = name;
  }

  public byte toByte()
  {
    return mCode;
  }

  @Override
  public String toString()
  {
    return mName;
  }

  @NotNull
  public static String of(byte code)
  {
    return fromByte(code).toString();
  }

  /** The type named (case-insensitive), UNKNOWN for any other name (e.g. "all"). */
  @NotNull
  public static MailItemType of(@Nullable String name)
  {
    if (name != null)
    {
      for (MailItemType type : values())
      {
        if (type.mName.equalsIgnoreCase(name.trim()) || type.name().equalsIgnoreCase(name.trim()))
        {
          return type;
        }
      }
    }
    return UNKNOWN;
  }

  @NotNull
  public static MailItemType fromByte(byte code)
  {
    for (MailItemType type : values())
    {
      if (type.mCode == code)
      {
        return type;
      }
    }
    return UNKNOWN;
  }

  /** Comma separated type names to their codes; an unknown name is an error. */
  @NotNull
  public static byte[] typeArrayFrom(@NotNull String names)
  {
    String[] parts = names.split(",");
    byte[] types = new byte[parts.length];
    for (int i = 0; i < parts.length; i++)
    {
      MailItemType type = of(parts[i]);
      if (type == UNKNOWN)
      {
        throw new IllegalArgumentException("unknown item type: " + parts[i]);
      }
      types[i] = type.mCode;
    }
    return types;
  }
}
