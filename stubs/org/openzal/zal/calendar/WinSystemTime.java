// Stand-in for the host mail server's API (org.openzal.zal): a Windows SYSTEMTIME (year 0 = yearly rule: month, day of week 0=Sunday, day = week of month 1..5 with 5 = last).
package org.openzal.zal.calendar;

public class WinSystemTime
{
  private final int mYear;
  private final int mMonth;
  private final int mDayOfWeek;
  private final int mDay;
  private final int mHour;
  private final int mMinute;
  private final int mSecond;
  private final int mMilliseconds;

  public WinSystemTime(int year, int month, int dayOfWeek, int day, int hour, int minute, int second, int milliseconds)
  {
    mYear = year;
    mMonth = month;
    mDayOfWeek = dayOfWeek;
    mDay = day;
    mHour = hour;
    mMinute = minute;
    mSecond = second;
    mMilliseconds = milliseconds;
  }

  public int getYear() { return mYear; }
  public int getMonth() { return mMonth; }
  public int getDayOfWeek() { return mDayOfWeek; }
  public int getDay() { return mDay; }
  public int getHour() { return mHour; }
  public int getMinute() { return mMinute; }
  public int getSecond() { return mSecond; }
  public int getMilliseconds() { return mMilliseconds; }

  @Override
  public String toString()
  {
    return mYear + "-" + mMonth + " dow=" + mDayOfWeek + " day=" + mDay + " " + mHour + ":" + mMinute + ":" + mSecond + "." + mMilliseconds;
  }
}
