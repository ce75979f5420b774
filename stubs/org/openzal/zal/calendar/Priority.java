// Stand-in for the host mail server's API (org.openzal.zal): priority of an invite (iCalendar PRIORITY).
package org.openzal.zal.calendar;

import org.jetbrains.annotations.NotNull;

public enum Priority
{
  HIGH(1),
  MEDIUM(5),
  LOW(9);

  private final int mICalPriority;

  Priority(int iCalPriority)
  {
    mICalPriority = iCalPriority;
  }

  public int toICal()
  {
    return mICalPriority;
  }

  /** iCalendar: 1-4 high, 5 (or 0, undefined) medium, 6-9 low. */
  @NotNull
  public static Priority fromICal(int value)
  {
    if (value >= 1 && value <= 4)
    {
      return HIGH;
    }
    if (value >= 6)
    {
      return LOW;
    }
    return MEDIUM;
  }
}
