/*
 * Holds the fields of one task recurrence, each wrapped in the project's Optional, and is built
 * either by TaskRecurrenceParser from WBXML or by Jackson from JSON through the annotated
 * constructor. All fields are final and set only in the constructor, and each getter returns the
 * stored wrapper as it is.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

public class TaskRecurrenceData {

  /**
   * Holds the value read under the JSON name recurrenceStart and returned by getRecurrenceStart,
   * despite the shorter field name.
   */
  private final Optional<String> mRecurrence;
  private final Optional<Integer> mRecurrenceType;
  /**
   * Start and until are kept as strings as read from the stream; the remaining fields are
   * integers.
   */
  private final Optional<String> mRecurrenceUntil;
  private final Optional<Integer> mRecurrenceOccurrences;
  private final Optional<Integer> mRecurrenceInterval;
  private final Optional<Integer> mRecurrenceDayOfMonth;
  private final Optional<Integer> mRecurrenceDayOfWeek;
  private final Optional<Integer> mRecurrenceWeekOfMonth;
  private final Optional<Integer> mRecurrenceMonthOfYear;
  /**
   * TaskRecurrenceParser stores the raw integer read from the stream here without checking its
   * range.
   */
  private final Optional<Integer> mRecurrenceRegenerate;
  private final Optional<Integer> mRecurrenceDeadOccur;
  private final Optional<Integer> mCalendarType;
  private final Optional<Integer> mIsLeapMonth;
  private final Optional<Integer> mFirstDayOfWeek;

  @JsonCreator
  public TaskRecurrenceData(
    @JsonProperty("recurrenceStart") Optional<String> aRecurrence,
    @JsonProperty("recurrenceType") Optional<Integer> aRecurrenceType,
    @JsonProperty("recurrenceUntil") Optional<String> aRecurrenceUntil,
    @JsonProperty("recurrenceOccurrences") Optional<Integer> aRecurrenceOccurrences,
    @JsonProperty("recurrenceInterval") Optional<Integer> aRecurrenceInterval,
    @JsonProperty("recurrenceDayOfMonth") Optional<Integer> aRecurrenceDayOfMonth,
    @JsonProperty("recurrenceDayOfWeek") Optional<Integer> aRecurrenceDayOfWeek,
    @JsonProperty("recurrenceWeekOfMonth") Optional<Integer> aRecurrenceWeekOfMonth,
    @JsonProperty("recurrenceMonthOfYear") Optional<Integer> aRecurrenceMonthOfYear,
    @JsonProperty("recurrenceRegenerate") Optional<Integer> aRecurrenceRegenerate,
    @JsonProperty("recurrenceDeadOccur") Optional<Integer> aRecurrenceDeadOccur,
    @JsonProperty("calendarType") Optional<Integer> aCalendarType,
    @JsonProperty("isLeapMonth") Optional<Integer> aIsLeapMonth,
    @JsonProperty("firstDayOfWeek") Optional<Integer> aFirstDayOfWeek ) {

    mRecurrence = aRecurrence;
    mRecurrenceType = aRecurrenceType;
    mRecurrenceUntil = aRecurrenceUntil;
    mRecurrenceOccurrences = aRecurrenceOccurrences;
    mRecurrenceInterval = aRecurrenceInterval;
    mRecurrenceDayOfMonth = aRecurrenceDayOfMonth;
    mRecurrenceDayOfWeek = aRecurrenceDayOfWeek;
    mRecurrenceWeekOfMonth = aRecurrenceWeekOfMonth;
    mRecurrenceMonthOfYear = aRecurrenceMonthOfYear;
    mRecurrenceRegenerate = aRecurrenceRegenerate;
    mRecurrenceDeadOccur = aRecurrenceDeadOccur;
    mCalendarType = aCalendarType;
    mIsLeapMonth = aIsLeapMonth;
    mFirstDayOfWeek = aFirstDayOfWeek;
  }

  public Optional<String> getRecurrenceStart() {
    return mRecurrence;
  }

  public Optional<Integer> getRecurrenceType() {
    return mRecurrenceType;
  }

  public Optional<String> getRecurrenceUntil() {
    return mRecurrenceUntil;
  }

  public Optional<Integer> getRecurrenceOccurrences() {
    return mRecurrenceOccurrences;
  }

  public Optional<Integer> getRecurrenceInterval() {
    return mRecurrenceInterval;
  }

  public Optional<Integer> getRecurrenceDayOfMonth() {
    return mRecurrenceDayOfMonth;
  }

  public Optional<Integer> getRecurrenceDayOfWeek() {
    return mRecurrenceDayOfWeek;
  }

  public Optional<Integer> getRecurrenceWeekOfMonth() {
    return mRecurrenceWeekOfMonth;
  }

  public Optional<Integer> getRecurrenceMonthOfYear() {
    return mRecurrenceMonthOfYear;
  }

  public Optional<Integer> getRecurrenceRegenerate() {
    return mRecurrenceRegenerate;
  }

  public Optional<Integer> getRecurrenceDeadOccur() {
    return mRecurrenceDeadOccur;
  }

  public Optional<Integer> getCalendarType() {
    return mCalendarType;
  }

  /**
   * Jackson's default naming turns getIsLeapMonth into isLeapMonth, again matching the creator
   * parameter.
   */
  public Optional<Integer> getIsLeapMonth() {
    return mIsLeapMonth;
  }

  public Optional<Integer> getFirstDayOfWeek() {
    return mFirstDayOfWeek;
  }
}
