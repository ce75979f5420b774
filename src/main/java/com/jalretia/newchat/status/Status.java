/*
 * Defines the contract shared by fixed and custom statuses, together with the five status types
 * and the byte each type is sent and stored as.
 */
package com.jalretia.newchat.status;

/**
 * A user status: a fixed one (available, away, ...) or a custom one with its own text, stored.
 */
public interface Status extends PartialStatus
{
  enum StatusType
  {
    AVAILABLE((byte) 0),
    AWAY((byte) 1),
    BUSY((byte) 2),
    INVISIBLE((byte) 3),
    OFFLINE((byte) 4);

    private final byte mValue;

    StatusType(byte value)
    {
      mValue = value;
    }

    public byte toByte()
    {
      return mValue;
    }

    /**
     * Scans values() for a matching byte; a byte with no type, such as 7, throws
     * IllegalArgumentException rather than returning null.
     */
    public static StatusType fromByte(byte value)
    {
      for (StatusType type : values())
      {
        if (type.mValue == value)
        {
          return type;
        }
      }
      throw new IllegalArgumentException("unknown status type " + value);
    }
  }

  StatusId getId();

  boolean canBeStored();

  boolean isInvisible();

  boolean isOffline();
}
