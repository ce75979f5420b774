/*
 * Describes one exception to a recurring event: replacement event details as a nested
 * CalendarEventData, a start time and a deleted flag. Instances sit in CalendarEventData's
 * addExceptionEvents list, so the two types nest recursively.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class AddExceptionEventData {
  private final CalendarEventData mExceptionData;
  private final Date mStartTime;
  private final boolean mIsExceptionDeleted;

  /**
   * exceptionDeleted is a primitive, so a body without that key yields false under Jackson
   * defaults.
   */
  @JsonCreator
  public AddExceptionEventData(
          @JsonProperty("exceptionData") CalendarEventData exceptionData,
          @JsonProperty("startTime") Date startTime,
          @JsonProperty("exceptionDeleted") boolean isExceptionDeleted)
  {
    mExceptionData = exceptionData;
    mStartTime = startTime;
    mIsExceptionDeleted = isExceptionDeleted;
  }

  public CalendarEventData getExceptionData() {
    return mExceptionData;
  }

  public Date getStartTime() {
    return mStartTime;
  }

  public boolean isExceptionDeleted() {
    return mIsExceptionDeleted;
  }
}
