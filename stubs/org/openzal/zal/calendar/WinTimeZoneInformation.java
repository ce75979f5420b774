// Stand-in for the host mail server's API (org.openzal.zal): a Windows TIME_ZONE_INFORMATION (biases in minutes west of UTC) and its conversion to an iCalendar zone.
package org.openzal.zal.calendar;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WinTimeZoneInformation
{
  private final String        mId;
  private final int           mBiasMins;
  private final WinSystemTime mStandardDate;
  private final int           mStandardBiasMins;
  private final String        mStandardName;
  private final WinSystemTime mDaylightDate;
  private final int           mDaylightBiasMins;
  private final String        mDaylightName;

  public WinTimeZoneInformation(
    String id,
    int biasMins,
    @Nullable WinSystemTime standardDate,
    int standardBiasMins,
    @Nullable String standardName,
    @Nullable WinSystemTime daylightDate,
    int daylightBiasMins,
    @Nullable String daylightName
  )
  {
    mId = id;
    mBiasMins = biasMins;
    mStandardDate = standardDate;
    mStandardBiasMins = standardBiasMins;
    mStandardName = standardName;
    mDaylightDate = daylightDate;
    mDaylightBiasMins = daylightBiasMins;
    mDaylightName = daylightName;
  }

  public int getBiasMins() { return mBiasMins; }
  public WinSystemTime getStandardDate() { return mStandardDate; }
  public int getStandardBiasMins() { return mStandardBiasMins; }
  public WinSystemTime getDaylightDate() { return mDaylightDate; }
  public int getDaylightBiasMins() { return mDaylightBiasMins; }

  @NotNull
  public ICalendarTimezone toICal()
  {
    int standardOffset = -(mBiasMins + mStandardBiasMins) * 60 * 1000;
    int daylightOffset = -(mBiasMins + mDaylightBiasMins) * 60 * 1000;
    ICalendarTimezone.SimpleOnset standardOnset = onsetOf(mStandardDate);
    ICalendarTimezone.SimpleOnset daylightOnset = onsetOf(mDaylightDate);
    return new ICalendarTimezone(
      mId,
      standardOffset, standardOnset, mStandardName != null ? mStandardName : mId,
      daylightOffset, daylightOnset, mDaylightName != null ? mDaylightName : mId
    );
  }

  @Nullable
  private static ICalendarTimezone.SimpleOnset onsetOf(@Nullable WinSystemTime time)
  {
    if (time == null || time.getMonth() == 0)
    {
      return null;
    }
    if (time.getYear() == 0)
    {
      // yearly rule: day is the week of month (5 = last), day of week 0 = Sunday
      int week = time.getDay() >= 5 ? -1 : time.getDay();
      return new ICalendarTimezone.SimpleOnset(week, time.getDayOfWeek() + 1, time.getMonth(), 0, time.getHour(), time.getMinute(), time.getSecond(), true);
    }
    return new ICalendarTimezone.SimpleOnset(0, 0, time.getMonth(), time.getDay(), time.getHour(), time.getMinute(), time.getSecond(), false);
  }
}
