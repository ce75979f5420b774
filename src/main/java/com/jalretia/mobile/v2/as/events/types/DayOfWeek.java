/*
 * Converts between recurrence days and their numbers; fromInt subtracts one from its argument and
 * scans the constants for that number.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * A day of a recurrence. getNumDay counts from Sunday = 0; fromInt takes the day as
 * java.util.Calendar counts it, from Sunday = 1 to Saturday = 7. LastDayOfMonth stands for all
 * seven days of the DayOfWeek bitmask.
 */
public enum DayOfWeek
{
  Sunday(0),
  Monday(1),
  Tuesday(2),
  Wednesday(3),
  Thursday(4),
  Friday(5),
  Saturday(6),
  LastDayOfMonth(7);

  private final int mNumDay;

  DayOfWeek(int numDay)
  {
    mNumDay = numDay;
  }

  public int getNumDay()
  {
    return mNumDay;
  }

  public static DayOfWeek fromInt(int day)
  {
    for( DayOfWeek dayOfWeek : values() )
    {
      // fromInt(1) checks for 0 and gives Sunday, and fromInt(7) gives Saturday; fromInt(8)
      // matches LastDayOfMonth, while 0 or 9 match nothing and throw.
      if( dayOfWeek.mNumDay == day - 1 )
      {
        return dayOfWeek;
      }
    }
    throw new IllegalArgumentException("Invalid day of week: " + day);
  }
}
