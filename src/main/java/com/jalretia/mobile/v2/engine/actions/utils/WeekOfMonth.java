/*
 * Maps the weekday position of a monthly or yearly recurrence between the mail server's integer
 * form and an enum.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

/**
 * The week of the month of a monthly or yearly recurrence on the n-th weekday.
 */
public enum WeekOfMonth
{
  First,
  Second,
  Third,
  Fourth,
  Last;

  /**
   * From the position of a recurrence rule of the mail server (BYSETPOS or the week of BYDAY):
   * 1 to 4, and -1 (or 5) for the last week.
   */
  public static WeekOfMonth fromZimbra(int position)
  {
    switch( position )
    {
      case 1:
        return First;
      case 2:
        return Second;
      case 3:
        return Third;
      case 4:
        return Fourth;
      case 5:
      // Both 5 and -1 map to Last, but toZimbra always gives -1, so fromZimbra(5).toZimbra() is
      // -1, not 5.
      case -1:
        return Last;
      default:
        throw new IllegalArgumentException("Invalid week of month: " + position);
    }
  }

  /**
   * The week ordinal of a BYDAY entry of the mail server: 1 to 4, and -1 for the last week.
   */
  public int toZimbra()
  {
    // Uses the declaration order: Second has ordinal 1 and gives 2, while Last gives -1 rather
    // than its ordinal-based 5.
    return this == Last ? -1 : ordinal() + 1;
  }
}
