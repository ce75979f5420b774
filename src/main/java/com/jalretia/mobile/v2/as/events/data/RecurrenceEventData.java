/*
 * Immutable recurrence, built once through the Jackson creator constructor and only read
 * afterwards. Most parts are Optionals paired as has... and get..., where get... unwraps the
 * value. The day-of-week list uses emptiness for absence, firstDayOfWeek is a plain int that
 * always exists, and isLeapMonth supplies false when unset. Field, getter and is-getter detection
 * are all off, so only the @JsonProperty names on fields and constructor parameters shape the
 * JSON. Methods such as hasUntilDate never add properties of their own.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.CalendarType;
import com.jalretia.mobile.v2.as.events.types.DayOfWeek;
import com.jalretia.mobile.v2.as.events.types.MonthOfYear;
import com.jalretia.mobile.v2.as.events.types.RecurrenceRegenerate;
import com.jalretia.mobile.v2.as.events.types.RecurrenceType;
import com.jalretia.mobile.v2.engine.actions.utils.WeekOfMonth;

import java.util.Date;
import java.util.List;

/**
 * Recurrence of an appointment or task as the encoders write it. Each optional part is asked with
 * has... before it is read; reading an absent part throws. Exchanged as JSON through its fields.
 */
@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public class RecurrenceEventData
{
  /**
   * This is the one part held bare rather than in an Optional, so getType has no has... companion
   * and returns it as given.
   */
  @JsonProperty("type")
  private final RecurrenceType                 mType;
  @JsonProperty("startDate")
  private final Optional<Date>                 mStartDate;
  @JsonProperty("until")
  private final Optional<Date>                 mUntil;
  @JsonProperty("occurrences")
  private final Optional<Integer>              mOccurrences;
  @JsonProperty("interval")
  private final Optional<Integer>              mInterval;
  /**
   * A list rather than an Optional, because several weekdays can be set at once. It must be
   * non-null but may be empty, since hasDayOfWeek calls isEmpty on it.
   */
  @JsonProperty("dayOfWeek")
  private final List<DayOfWeek>                mDayOfWeek;
  @JsonProperty("dayOfMonth")
  private final Optional<Integer>              mDayOfMonth;
  @JsonProperty("weekOfMonth")
  private final Optional<WeekOfMonth>          mWeekOfMonth;
  @JsonProperty("monthOfYear")
  private final Optional<MonthOfYear>          mMonthOfYear;
  @JsonProperty("regenerate")
  private final Optional<RecurrenceRegenerate> mRegenerate;
  @JsonProperty("deadOccur")
  private final Optional<Integer>              mDeadOccur;
  @JsonProperty("calendarType")
  private final Optional<CalendarType>         mCalendarType;
  @JsonProperty("isLeapMonth")
  private final Optional<Boolean>              mIsLeapMonth;
  /**
   * A primitive int: always present and with no has... check, unlike every other part except the
   * type and the weekday list.
   */
  @JsonProperty("firstDayOfWeek")
  private final int                            mFirstDayOfWeek;

  /**
   * Annotating the constructor and each parameter lets Jackson fill the final fields without
   * setters. The parameter names must equal the field names for a write-then-read round trip to
   * give back the same values.
   */
  @JsonCreator
  public RecurrenceEventData(
    @JsonProperty("type") RecurrenceType type,
    @JsonProperty("startDate") Optional<Date> startDate,
    @JsonProperty("until") Optional<Date> until,
    @JsonProperty("occurrences") Optional<Integer> occurrences,
    @JsonProperty("interval") Optional<Integer> interval,
    @JsonProperty("dayOfWeek") List<DayOfWeek> dayOfWeek,
    @JsonProperty("dayOfMonth") Optional<Integer> dayOfMonth,
    @JsonProperty("weekOfMonth") Optional<WeekOfMonth> weekOfMonth,
    @JsonProperty("monthOfYear") Optional<MonthOfYear> monthOfYear,
    @JsonProperty("regenerate") Optional<RecurrenceRegenerate> regenerate,
    @JsonProperty("deadOccur") Optional<Integer> deadOccur,
    @JsonProperty("calendarType") Optional<CalendarType> calendarType,
    @JsonProperty("isLeapMonth") Optional<Boolean> isLeapMonth,
    @JsonProperty("firstDayOfWeek") int firstDayOfWeek
  )
  {
    mType = type;
    mStartDate = startDate;
    mUntil = until;
    mOccurrences = occurrences;
    mInterval = interval;
    mDayOfWeek = dayOfWeek;
    mDayOfMonth = dayOfMonth;
    mWeekOfMonth = weekOfMonth;
    mMonthOfYear = monthOfYear;
    mRegenerate = regenerate;
    mDeadOccur = deadOccur;
    mCalendarType = calendarType;
    mIsLeapMonth = isLeapMonth;
    mFirstDayOfWeek = firstDayOfWeek;
  }

  public RecurrenceType getType()
  {
    return mType;
  }

  /**
   * There is no hasStartDate, so a caller must already know a start date was stored before asking
   * for it.
   */
  public Date getStartDate()
  {
    return mStartDate.getValue();
  }

  public boolean hasUntilDate()
  {
    return mUntil.hasValue();
  }

  public Date getUntilDate()
  {
    return mUntil.getValue();
  }

  /**
   * hasOccurrences and hasUntilDate are checked separately, and nothing here stops a recurrence
   * from holding both an end count and an end date.
   */
  public boolean hasOccurrences()
  {
    return mOccurrences.hasValue();
  }

  public int getOccurrences()
  {
    return mOccurrences.getValue();
  }

  public boolean hasInterval()
  {
    return mInterval.hasValue();
  }

  public int getInterval()
  {
    return mInterval.getValue();
  }

  public boolean hasDayOfWeek()
  {
    return !mDayOfWeek.isEmpty();
  }

  /**
   * Returns the very list the constructor received, not a copy.
   */
  public List<DayOfWeek> getDayOfWeek()
  {
    return mDayOfWeek;
  }

  public boolean hasDayOfMonth()
  {
    return mDayOfMonth.hasValue();
  }

  public int getDayOfMonth()
  {
    return mDayOfMonth.getValue();
  }

  public boolean hasWeekOfMonth()
  {
    return mWeekOfMonth.hasValue();
  }

  public WeekOfMonth getWeekOfMonth()
  {
    return mWeekOfMonth.getValue();
  }

  public boolean hasMonthOfYear()
  {
    return mMonthOfYear.hasValue();
  }

  /**
   * This is the enum the MonthOfYear encoders send as ordinal() + 1, so its first constant goes
   * out as 1.
   */
  public MonthOfYear getMonthOfYear()
  {
    return mMonthOfYear.getValue();
  }

  public boolean hasRegenerate()
  {
    return mRegenerate.hasValue();
  }

  public RecurrenceRegenerate getRegenerate()
  {
    return mRegenerate.getValue();
  }

  public boolean hasDeadOccur()
  {
    return mDeadOccur.hasValue();
  }

  public int getDeadOccur()
  {
    return mDeadOccur.getValue();
  }

  public boolean hasCalendarType()
  {
    return mCalendarType.hasValue();
  }

  public CalendarType getCalendarType()
  {
    return mCalendarType.getValue();
  }

  /**
   * Tells an explicit false apart from a missing value, which isLeapMonth alone cannot do because
   * both read as false.
   */
  public boolean hasIsLeapMonth()
  {
    return mIsLeapMonth.hasValue();
  }

  /**
   * False when the recurrence does not say.
   */
  public boolean isLeapMonth()
  {
    return mIsLeapMonth.optValue(false);
  }

  public int getFirstDayOfWeek()
  {
    return mFirstDayOfWeek;
  }
}
