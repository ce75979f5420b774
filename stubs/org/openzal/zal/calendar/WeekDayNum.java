// Stand-in for the host mail server's API (org.openzal.zal): a BYDAY entry of a recurrence rule: a week day (java.util.Calendar SUNDAY..SATURDAY) with an optional ordinal (2 = second, -1 = last, 0 = every).
package org.openzal.zal.calendar;

import java.util.Comparator;

public class WeekDayNum
{
  private static final String[] sICalDays = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };

  private final int mDay;
  private int mOrdinal;

  public WeekDayNum(int day)
  {
    this(day, 0);
  }

  WeekDayNum(int day, int ordinal)
  {
    if (day < java.util.Calendar.SUNDAY || day > java.util.Calendar.SATURDAY)
    {
      throw new IllegalArgumentException("Invalid week day: " + day);
    }
    mDay = day;
    mOrdinal = ordinal;
  }

  public void setOrdinal(int ordinal)
  {
    mOrdinal = ordinal;
  }

  int getDay()
  {
    return mDay;
  }

  int getOrdinal()
  {
    return mOrdinal;
  }

  /** iCalendar form, e.g. "MO", "2TU", "-1SU". */
  String toICal()
  {
    return (mOrdinal != 0 ? String.valueOf(mOrdinal) : "") + sICalDays[mDay - 1];
  }

  static WeekDayNum fromICal(String value)
  {
    String text = value.trim().toUpperCase();
    String day = text.substring(text.length() - 2);
    String ordinal = text.substring(0, text.length() - 2);
    for (int i = 0; i < sICalDays.length; i++)
    {
      if (sICalDays[i].equals(day))
      {
        return new WeekDayNum(i + 1, ordinal.isEmpty() ? 0 : Integer.parseInt(ordinal.startsWith("+") ? ordinal.substring(1) : ordinal));
      }
    }
    throw new IllegalArgumentException("Invalid week day: " + value);
  }

  @Override
  public String toString()
  {
    return toICal();
  }

  /** Orders by week day, Sunday first. */
  public static class DayComparator implements Comparator<WeekDayNum>
  {
    @Override
    public int compare(WeekDayNum first, WeekDayNum second)
    {
      return first.mDay - second.mDay;
    }
  }
}
