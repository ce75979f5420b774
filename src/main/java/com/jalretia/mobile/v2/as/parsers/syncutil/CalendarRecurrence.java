/*
 * Holds one parsed recurrence rule in final fields and lets Jackson rebuild it from JSON through
 * the annotated constructor, whose property names set the JSON keys. Every value except the
 * day-of-week list is typed as Optional. CalendarRecurrenceParser fills every slot, passing an
 * empty list when no days were sent and false for the leap-month flag when its tag is absent.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.CalendarType;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;

import java.util.Date;
import java.util.List;

public class CalendarRecurrence
{
  /**
   * Jackson maps these by constant name by default, so renaming a constant changes the serialized
   * form of the type field.
   */
  public static enum CalendarRecurrenceType
  {
    Daily,
    Weekly,
    Monthly,
    MonthlyNthDay,
    Yearly,
    YearlyNthDay
  }

  private final Optional<CalendarRecurrenceType> mType;
  private final Optional<Integer> mOccurenceNumber;
  private final Optional<Integer> mInterval;
  private final Optional<Date> mUntilDate;
  /**
   * A list rather than an Optional, since the day-of-week parser can yield several days; no days
   * is an empty list from the parser.
   */
  private final List<DayOfWeek>  mDayOfWeek;
  private final Optional<DayOfWeek> mFirstDayOfWeek;
  private final Optional<MonthOfYear> mMonthOfYear;
  private final Optional<WeekOfMonth> mWeekOfMonth;
  private final Optional<Integer> mDayOfMonth;
  /**
   * Holds false rather than no value when built by CalendarRecurrenceParser and the source lacks
   * the tag.
   */
  private final Optional<Boolean> mIsLeapMonth;
  private final Optional<CalendarType> mCalendarType;

  /**
   * Stores the arguments as given, with no copies or null checks, so a caller that later changes
   * the dayOfWeek list changes this object too.
   */
  @JsonCreator
  public CalendarRecurrence(
      @JsonProperty("type")Optional<CalendarRecurrenceType> type,
      @JsonProperty("occurenceNumber")Optional<Integer> occurenceNumber,
      @JsonProperty("interval")Optional<Integer> interval,
      @JsonProperty("untilDate")Optional<Date> untilDate,
      @JsonProperty("dayOfWeek")List<DayOfWeek> dayOfWeek,
      @JsonProperty("firstDayOfWeek")Optional<DayOfWeek> firstDayOfWeek,
      @JsonProperty("monthOfYear")Optional<MonthOfYear> monthOfYear,
      @JsonProperty("weekOfMonth")Optional<WeekOfMonth> weekOfMonth,
      @JsonProperty("dayOfMonth")Optional<Integer> dayOfMonth,
      @JsonProperty("isLeapMonth")Optional<Boolean> isLeapMonth,
      @JsonProperty("calendarType")Optional<CalendarType> calendarType
  )
  {
    mType = type;
    mOccurenceNumber = occurenceNumber;
    mInterval = interval;
    mUntilDate = untilDate;
    mDayOfWeek = dayOfWeek;
    mFirstDayOfWeek = firstDayOfWeek;
    mMonthOfYear = monthOfYear;
    mWeekOfMonth = weekOfMonth;
    mDayOfMonth = dayOfMonth;
    mIsLeapMonth = isLeapMonth;
    mCalendarType = calendarType;
  }

  public Optional<CalendarRecurrenceType> getType()
  {
    return mType;
  }

  public Optional<Integer> getOccurenceNumber()
  {
    return mOccurenceNumber;
  }

  public Optional<Integer> getInterval()
  {
    return mInterval;
  }

  public Optional<Date> getUntilDate()
  {
    return mUntilDate;
  }

  /**
   * Returns the stored list itself, so changes made through it are seen by every holder of this
   * object.
   */
  public List<DayOfWeek>  getDayOfWeek()
  {
    return mDayOfWeek;
  }

  public Optional<DayOfWeek> getFirstDayOfWeek()
  {
    return mFirstDayOfWeek;
  }

  public Optional<MonthOfYear> getMonthOfYear()
  {
    return mMonthOfYear;
  }

  public Optional<WeekOfMonth> getWeekOfMonth()
  {
    return mWeekOfMonth;
  }

  public Optional<Integer> getDayOfMonth()
  {
    return mDayOfMonth;
  }

  public Optional<Boolean> getIsLeapMonth()
  {
    return mIsLeapMonth;
  }

  public Optional<CalendarType> getCalendarType()
  {
    return mCalendarType;
  }
}
