// Stand-in for the host mail server's API (org.openzal.zal): an iCalendar RRULE (frequency, interval, count/until, BYDAY, BYMONTHDAY, BYMONTH, BYSETPOS).
package org.openzal.zal.calendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RecurrenceRule
{
  public enum Frequency
  {
    DAILY,
    WEEKLY,
    MONTHLY,
    YEARLY
  }

  private static final String sUtcFormat = "yyyyMMdd'T'HHmmss'Z'";

  private final MapTimeZone mTimeZoneMap;
  private Frequency         mFrequency = Frequency.DAILY;
  private int               mInterval;
  private int               mCount;
  private Long              mUntilUtc;
  private List<WeekDayNum>  mByDayList      = new ArrayList<WeekDayNum>();
  private List<Integer>     mByMonthDayList = new ArrayList<Integer>();
  private List<Integer>     mByMonthList    = new ArrayList<Integer>();
  private List<Integer>     mBySetPosList   = new ArrayList<Integer>();

  public RecurrenceRule(MapTimeZone timeZoneMap)
  {
    mTimeZoneMap = timeZoneMap;
  }

  @Nullable
  MapTimeZone getTimeZoneMap()
  {
    return mTimeZoneMap;
  }

  public void setFrequency(@NotNull Frequency frequency)
  {
    mFrequency = frequency;
  }

  @NotNull
  public Frequency getFrequency()
  {
    return mFrequency;
  }

  public void setInterval(int interval)
  {
    mInterval = interval;
  }

  /** 1 when the rule names no interval, as iCalendar defines. */
  public int getInterval()
  {
    return mInterval > 0 ? mInterval : 1;
  }

  public void setCount(int count)
  {
    mCount = count;
  }

  /** 0 when the rule has no COUNT. */
  public int getCount()
  {
    return mCount;
  }

  public void setUntil(long utcTime)
  {
    mUntilUtc = utcTime;
  }

  public boolean hasUntil()
  {
    return mUntilUtc != null;
  }

  public long getUntilUtc()
  {
    return mUntilUtc == null ? 0L : mUntilUtc;
  }

  public void setByDayList(@NotNull List<WeekDayNum> list)
  {
    mByDayList = new ArrayList<WeekDayNum>(list);
  }

  public void setByMonthDayList(@NotNull List<Integer> list)
  {
    mByMonthDayList = new ArrayList<Integer>(list);
  }

  public void setByMonthList(@NotNull List<Integer> list)
  {
    mByMonthList = new ArrayList<Integer>(list);
  }

  /** Week days of BYDAY as java.util.Calendar constants (SUNDAY = 1). */
  @NotNull
  public List<Integer> getByCalendarDayList()
  {
    List<Integer> days = new ArrayList<Integer>(mByDayList.size());
    for (WeekDayNum day : mByDayList)
    {
      days.add(day.getDay());
    }
    return days;
  }

  /** As getByCalendarDayList(); a rule without BYDAY repeats on the week day of the start in the given zone. */
  @NotNull
  public List<Integer> getByCalendarDayList(long startUtc, @NotNull TimeZone timeZone)
  {
    if (!mByDayList.isEmpty())
    {
      return getByCalendarDayList();
    }
    Calendar start = new GregorianCalendar(timeZone);
    start.setTimeInMillis(startUtc);
    return Collections.singletonList(start.get(Calendar.DAY_OF_WEEK));
  }

  /** Ordinals of the BYDAY entries (0 = every such day of the period). */
  @NotNull
  public List<Integer> getByOffsetDayList()
  {
    List<Integer> offsets = new ArrayList<Integer>(mByDayList.size());
    for (WeekDayNum day : mByDayList)
    {
      offsets.add(day.getOrdinal());
    }
    return offsets;
  }

  /** The first non-zero BYDAY ordinal, 0 when there is none. */
  public int getByWeekOfMonth()
  {
    for (WeekDayNum day : mByDayList)
    {
      if (day.getOrdinal() != 0)
      {
        return day.getOrdinal();
      }
    }
    return 0;
  }

  @NotNull
  public List<Integer> getByMonthDayList()
  {
    return mByMonthDayList;
  }

  @NotNull
  public List<Integer> getByMonthList()
  {
    return mByMonthList;
  }

  @NotNull
  public List<Integer> getBySetPosList()
  {
    return mBySetPosList;
  }

  /** The RRULE value, e.g. FREQ=MONTHLY;INTERVAL=1;BYDAY=2TU. */
  @NotNull
  public String toICal()
  {
    StringBuilder sb = new StringBuilder("FREQ=").append(mFrequency.name());
    if (mInterval > 0)
    {
      sb.append(";INTERVAL=").append(mInterval);
    }
    if (mCount > 0)
    {
      sb.append(";COUNT=").append(mCount);
    }
    if (mUntilUtc != null)
    {
      SimpleDateFormat format = new SimpleDateFormat(sUtcFormat);
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      sb.append(";UNTIL=").append(format.format(new java.util.Date(mUntilUtc)));
    }
    appendList(sb, "BYDAY", mByDayList);
    appendList(sb, "BYMONTHDAY", mByMonthDayList);
    appendList(sb, "BYMONTH", mByMonthList);
    appendList(sb, "BYSETPOS", mBySetPosList);
    return sb.toString();
  }

  private static void appendList(StringBuilder sb, String name, List<?> values)
  {
    if (values.isEmpty())
    {
      return;
    }
    sb.append(';').append(name).append('=');
    for (int i = 0; i < values.size(); i++)
    {
      if (i > 0)
      {
        sb.append(',');
      }
      sb.append(values.get(i));
    }
  }

  @NotNull
  static RecurrenceRule fromICal(@NotNull String value, @Nullable MapTimeZone timeZoneMap)
  {
    RecurrenceRule rule = new RecurrenceRule(timeZoneMap);
    for (String part : value.split(";"))
    {
      int eq = part.indexOf('=');
      if (eq < 0)
      {
        continue;
      }
      String name = part.substring(0, eq).trim().toUpperCase();
      String text = part.substring(eq + 1).trim();
      if (name.equals("FREQ"))
      {
        rule.mFrequency = Frequency.valueOf(text.toUpperCase());
      }
      else if (name.equals("INTERVAL"))
      {
        rule.mInterval = Integer.parseInt(text);
      }
      else if (name.equals("COUNT"))
      {
        rule.mCount = Integer.parseInt(text);
      }
      else if (name.equals("UNTIL"))
      {
        rule.mUntilUtc = parseUntil(text);
      }
      else if (name.equals("BYDAY"))
      {
        for (String day : text.split(","))
        {
          rule.mByDayList.add(WeekDayNum.fromICal(day));
        }
      }
      else if (name.equals("BYMONTHDAY"))
      {
        rule.mByMonthDayList = parseInts(text);
      }
      else if (name.equals("BYMONTH"))
      {
        rule.mByMonthList = parseInts(text);
      }
      else if (name.equals("BYSETPOS"))
      {
        rule.mBySetPosList = parseInts(text);
      }
    }
    return rule;
  }

  private static long parseUntil(String text)
  {
    try
    {
      SimpleDateFormat format;
      if (text.length() == 8)
      {
        format = new SimpleDateFormat("yyyyMMdd");
      }
      else
      {
        format = new SimpleDateFormat(text.endsWith("Z") ? sUtcFormat : "yyyyMMdd'T'HHmmss");
      }
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.parse(text).getTime();
    }
    catch (ParseException e)
    {
      throw new IllegalArgumentException("Invalid UNTIL: " + text, e);
    }
  }

  private static List<Integer> parseInts(String text)
  {
    List<Integer> list = new ArrayList<Integer>();
    for (String value : text.split(","))
    {
      list.add(Integer.parseInt(value.trim().startsWith("+") ? value.trim().substring(1) : value.trim()));
    }
    return list;
  }

  @Override
  public String toString()
  {
    return toICal();
  }
}
