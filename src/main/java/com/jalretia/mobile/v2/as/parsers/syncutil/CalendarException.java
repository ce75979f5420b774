/*
 * Holds one calendar exception as three Optionals: nested CalendarCommandData, a start time and a
 * delete flag. Values enter only through the Jackson creator constructor, bound by property name,
 * and the getters return the stored Optionals as they are.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.Date;

public class CalendarException
{
  private final Optional<CalendarCommandData> mCalendarData;
  private Optional<Date> mStartTime;
  private final Optional<Boolean>             mExceptionDelete;

  @JsonCreator
  public
  CalendarException(
    @JsonProperty( "calendarData" ) Optional<CalendarCommandData> calendarData,
    @JsonProperty( "startTime" ) Optional<Date> startTime,
    @JsonProperty( "exceptionDelete" ) Optional<Boolean> exceptionDelete
  )
  {
    mCalendarData = calendarData;
    mStartTime = startTime;
    mExceptionDelete = exceptionDelete;
  }

  public
  Optional<CalendarCommandData> getCalendarData()
  {
    return mCalendarData;
  }

  public
  Optional<Date> getStartTime()
  {
    return mStartTime;
  }

  public
  Optional<Boolean> getExceptionDelete()
  {
    return mExceptionDelete;
  }
}
