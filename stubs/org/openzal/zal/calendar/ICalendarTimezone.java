// Stand-in for the host mail server's API (org.openzal.zal): a time zone as iCalendar describes it (standard/daylight offsets and yearly onset rules), built from java.util.TimeZone / java.time rules.
package org.openzal.zal.calendar;

import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransitionRule;
import java.time.zone.ZoneRules;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;

public class ICalendarTimezone
{
  static final String A_zimbraPrefTimeZoneId = "zimbraPrefTimeZoneId";

  private final String     mId;
  private final int        mStandardOffset;
  private final int        mDaylightOffset;
  private final SimpleOnset mStandardOnset;
  private final SimpleOnset mDaylightOnset;
  private final String     mStandardTzname;
  private final String     mDaylightTzname;
  private TimeZone         mTimeZone;

  public ICalendarTimezone(@NotNull TimeZone timeZone)
  {
    mId = timeZone.getID();
    mTimeZone = timeZone;
    mStandardTzname = timeZone.getDisplayName(false, TimeZone.SHORT, Locale.US);
    mDaylightTzname = timeZone.getDisplayName(true, TimeZone.SHORT, Locale.US);

    ZoneRules rules = null;
    try
    {
      rules = timeZone.toZoneId().getRules();
    }
    catch (RuntimeException ignore)
    {
    }

    ZoneOffsetTransitionRule daylightRule = null;
    ZoneOffsetTransitionRule standardRule = null;
    if (rules != null)
    {
      for (ZoneOffsetTransitionRule rule : rules.getTransitionRules())
      {
        if (rule.getOffsetAfter().getTotalSeconds() > rule.getOffsetBefore().getTotalSeconds())
        {
          daylightRule = rule;
        }
        else
        {
          standardRule = rule;
        }
      }
    }

    if (daylightRule != null && standardRule != null)
    {
      mStandardOffset = standardRule.getOffsetAfter().getTotalSeconds() * 1000;
      mDaylightOffset = daylightRule.getOffsetAfter().getTotalSeconds() * 1000;
      mStandardOnset = onsetOf(standardRule);
      mDaylightOnset = onsetOf(daylightRule);
    }
    else
    {
      mStandardOffset = timeZone.getRawOffset();
      mDaylightOffset = timeZone.getRawOffset();
      mStandardOnset = null;
      mDaylightOnset = null;
    }
  }

  ICalendarTimezone(
    @NotNull String id,
    int standardOffset,
    @Nullable SimpleOnset standardOnset,
    @Nullable String standardTzname,
    int daylightOffset,
    @Nullable SimpleOnset daylightOnset,
    @Nullable String daylightTzname
  )
  {
    mId = id;
    mStandardOffset = standardOffset;
    boolean hasDaylight = standardOnset != null && daylightOnset != null;
    mDaylightOffset = hasDaylight ? daylightOffset : standardOffset;
    mStandardOnset = hasDaylight ? standardOnset : null;
    mDaylightOnset = hasDaylight ? daylightOnset : null;
    mStandardTzname = standardTzname;
    mDaylightTzname = daylightTzname;
  }

  private static SimpleOnset onsetOf(ZoneOffsetTransitionRule rule)
  {
    // wall clock time just before the change, as iCalendar writes DTSTART of an onset
    LocalDateTime before = rule.createTransition(2000).getDateTimeBefore();
    DayOfWeek dayOfWeek = rule.getDayOfWeek();
    int indicator = rule.getDayOfMonthIndicator();
    int week = 0;
    int calendarDay = 0;
    int dayOfMonth = 0;
    if (dayOfWeek == null)
    {
      dayOfMonth = before.getDayOfMonth();
    }
    else
    {
      calendarDay = before.getDayOfWeek().getValue() % 7 + 1;
      week = indicator < 0 || indicator > 24 ? -1 : (indicator - 1) / 7 + 1;
    }
    return new SimpleOnset(week, calendarDay, before.getMonthValue(), dayOfMonth, before.getHour(), before.getMinute(), before.getSecond(), true);
  }

  @NotNull
  public static ICalendarTimezone getUTC()
  {
    return new ICalendarTimezone(TimeZone.getTimeZone("UTC"));
  }

  /** The account's preferred zone (attribute zimbraPrefTimeZoneId), else this server's zone. */
  @NotNull
  public static ICalendarTimezone getAccountTimeZone(@NotNull Account account)
  {
    String id = account.getAttr(A_zimbraPrefTimeZoneId);
    return new ICalendarTimezone(id == null || id.isEmpty() ? TimeZone.getDefault() : lookup(id));
  }

  @NotNull
  static TimeZone lookup(@NotNull String id)
  {
    if (Arrays.asList(TimeZone.getAvailableIDs()).contains(id))
    {
      return TimeZone.getTimeZone(id);
    }
    try
    {
      return TimeZone.getTimeZone(ZoneId.of(id));
    }
    catch (RuntimeException e)
    {
      return TimeZone.getDefault();
    }
  }

  public String getID()
  {
    return mId;
  }

  /** Milliseconds east of UTC outside daylight time. */
  public int getStandardOffset()
  {
    return mStandardOffset;
  }

  /** Milliseconds east of UTC during daylight time (the standard offset when there is none). */
  public int getDaylightOffset()
  {
    return mDaylightOffset;
  }

  @Nullable
  public SimpleOnset getStandardOnset()
  {
    return mStandardOnset;
  }

  @Nullable
  public SimpleOnset getDaylightOnset()
  {
    return mDaylightOnset;
  }

  public String getStandardTzname()
  {
    return mStandardTzname;
  }

  public String getDaylightTzname()
  {
    return mDaylightTzname;
  }

  public boolean useDaylightTime()
  {
    return mDaylightOnset != null;
  }

  @NotNull
  public synchronized TimeZone getTimeZone()
  {
    if (mTimeZone == null)
    {
      if (!useDaylightTime())
      {
        mTimeZone = new SimpleTimeZone(mStandardOffset, mId);
      }
      else
      {
        SimpleOnset start = mDaylightOnset;
        SimpleOnset end = mStandardOnset;
        mTimeZone = new SimpleTimeZone(
          mStandardOffset, mId,
          start.getMonth() - 1, start.dayRule(), start.getDayOfWeek(), start.millisOfDay(),
          end.getMonth() - 1, end.dayRule(), end.getDayOfWeek(), end.millisOfDay(),
          mDaylightOffset - mStandardOffset
        );
      }
    }
    return mTimeZone;
  }

  /** Offset from UTC at the given instant, in milliseconds. */
  int getOffset(long utcTime)
  {
    return getTimeZone().getOffset(utcTime);
  }

  @NotNull
  Map<String, Object> toMap()
  {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("id", mId);
    map.put("stdoff", String.valueOf(mStandardOffset));
    map.put("dayoff", String.valueOf(mDaylightOffset));
    if (mStandardTzname != null)
    {
      map.put("stdname", mStandardTzname);
    }
    if (mDaylightTzname != null)
    {
      map.put("dayname", mDaylightTzname);
    }
    if (useDaylightTime())
    {
      map.put("std", mStandardOnset.encode());
      map.put("day", mDaylightOnset.encode());
    }
    return map;
  }

  @NotNull
  static ICalendarTimezone fromMap(@NotNull Map<String, Object> map)
  {
    String id = Attendee.asString(map.get("id"));
    if (id != null && Arrays.asList(TimeZone.getAvailableIDs()).contains(id))
    {
      return new ICalendarTimezone(TimeZone.getTimeZone(id));
    }
    return new ICalendarTimezone(
      id == null ? "UTC" : id,
      Integer.parseInt(Attendee.asString(map.get("stdoff"))),
      SimpleOnset.decode(Attendee.asString(map.get("std"))),
      Attendee.asString(map.get("stdname")),
      Integer.parseInt(Attendee.asString(map.get("dayoff"))),
      SimpleOnset.decode(Attendee.asString(map.get("day"))),
      Attendee.asString(map.get("dayname"))
    );
  }

  @Override
  public String toString()
  {
    return mId + " std=" + mStandardOffset + " " + mStandardOnset + " day=" + mDaylightOffset + " " + mDaylightOnset;
  }

  /**
   * The yearly onset of standard or daylight time, in local wall time: week of month (1..4, -1 = last,
   * 0 = a fixed day of month) and day of week (java.util.Calendar, 0 = none), month 1..12.
   */
  public static class SimpleOnset
  {
    private final int     mWeek;
    private final int     mDayOfWeek;
    private final int     mMonth;
    private final int     mDayOfMonth;
    private final int     mHour;
    private final int     mMinute;
    private final int     mSecond;
    private final boolean mWeekDayRule;

    public SimpleOnset(int week, int dayOfWeek, int month, int dayOfMonth, int hour, int minute, int second, boolean weekDayRule)
    {
      mWeek = week;
      mDayOfWeek = dayOfWeek;
      mMonth = month;
      mDayOfMonth = dayOfMonth;
      mHour = hour;
      mMinute = minute;
      mSecond = second;
      mWeekDayRule = weekDayRule;
    }

    public int getWeek() { return mWeek; }
    public int getDayOfWeek() { return mDayOfWeek; }
    public int getMonth() { return mMonth; }
    public int getDayOfMonth() { return mDayOfMonth; }
    public int getHour() { return mHour; }
    public int getMinute() { return mMinute; }
    public int getSecond() { return mSecond; }

    /** Day argument of SimpleTimeZone: week ordinal with a week day, else the day of month. */
    int dayRule()
    {
      if (mDayOfWeek > 0 && mWeek != 0)
      {
        return mWeek >= 5 ? -1 : mWeek;
      }
      return mDayOfMonth;
    }

    int millisOfDay()
    {
      return ((mHour * 60 + mMinute) * 60 + mSecond) * 1000;
    }

    String encode()
    {
      return mWeek + "," + mDayOfWeek + "," + mMonth + "," + mDayOfMonth + "," + mHour + "," + mMinute + "," + mSecond + "," + mWeekDayRule;
    }

    @Nullable
    static SimpleOnset decode(@Nullable String value)
    {
      if (value == null)
      {
        return null;
      }
      String[] parts = value.split(",");
      return new SimpleOnset(
        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]),
        Integer.parseInt(parts[4]), Integer.parseInt(parts[5]), Integer.parseInt(parts[6]), Boolean.parseBoolean(parts[7])
      );
    }

    @Override
    public String toString()
    {
      return encode();
    }
  }
}
