/*
 * Months are indexed by ordinal, and fromInt looks a month up from a zero-based number.
 */
package com.jalretia.mobile.v2.as.events.types;

/**
 * A month of a yearly recurrence, in calendar order (ordinal 0 is January).
 */
public enum MonthOfYear
{
  Gen,
  Feb,
  Mar,
  Apr,
  May,
  Jun,
  Jul,
  Ago,
  Sep,
  Oct,
  Nov,
  Dec;

  /**
   * The month as java.util.Calendar counts it, from January = 0.
   */
  public static MonthOfYear fromInt(int month)
  {
    // Numbers outside 0 to 11 are rejected before indexing, so values()[month] never goes out of
    // range.
    if( month < 0 || month >= values().length )
    {
      throw new IllegalArgumentException("Invalid month: " + month);
    }
    return values()[month];
  }
}
