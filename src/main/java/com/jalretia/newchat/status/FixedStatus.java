/*
 * A status made only of its type, with empty text; its id is derived from the type, so no store is
 * needed to name it.
 */
package com.jalretia.newchat.status;

/**
 * A status of one of the fixed types, with no text; never stored as a row.
 */
public class FixedStatus extends AbstractStatus
{
  private final StatusType mType;

  public FixedStatus(StatusType type)
  {
    mType = type;
  }

  /**
   * Fixed statuses are numbered -1 - type, so they never meet a row id.
   */
  public static StatusId idOf(StatusType type)
  {
    // AVAILABLE (0) gives -1 and OFFLINE (4) gives -5, so the fixed ids run from -1 to -5.
    return new StatusId(-1 - type.toByte());
  }

  @Override
  public StatusId getId()
  {
    return idOf(mType);
  }

  @Override
  public StatusType getType()
  {
    return mType;
  }

  @Override
  public String getText()
  {
    // Always the empty string, never null.
    return "";
  }

  @Override
  public boolean canBeStored()
  {
    return false;
  }
}
