/*
 * Immutable task, built through the Jackson creator constructor and read by the encoders. Unlike
 * RecurrenceEventData, most getters hand back the Optional itself, so each caller tests for a
 * value before using it. Categories use an empty list for none, and completed and reminderSet are
 * plain booleans that always exist. The recurrence, when present, is a whole RecurrenceEventData
 * with its own has... before get... rule. Only @JsonProperty names count for JSON, because getter
 * detection is off.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.Date;
import java.util.List;

import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;

/**
 * A task as the encoders write it. Exchanged as JSON through its fields.
 */
@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE
)
public class TaskEventData
{
  @JsonProperty("body")
  private final Optional<String>              mBody;
  @JsonProperty("bodySize")
  private final Optional<Integer>             mBodySize;
  /**
   * Must be non-null but may be empty: hasCategories calls isEmpty on it, and getCategories
   * returns this same list, not a copy.
   */
  @JsonProperty("categories")
  private final List<String>                  mCategories;
  /**
   * A primitive, so it always has a value and there is no Optional to test.
   */
  @JsonProperty("completed")
  private final boolean                       mCompleted;
  /**
   * Stored apart from completed; nothing in this class ties a completion date to completed being
   * true.
   */
  @JsonProperty("dateCompleted")
  private final Optional<Date>                mDateCompleted;
  @JsonProperty("dueDate")
  private final Optional<Date>                mDueDate;
  @JsonProperty("importance")
  private final Optional<Priority>            mImportance;
  /**
   * When present, the nested recurrence must be read with its own has... check before each get...,
   * or the read throws.
   */
  @JsonProperty("recurrence")
  private final Optional<RecurrenceEventData> mRecurrence;
  /**
   * The flag and the time are independent here: reminderSet may be true while reminderTime is
   * empty, or the reverse.
   */
  @JsonProperty("reminderSet")
  private final boolean                       mReminderSet;
  @JsonProperty("reminderTime")
  private final Optional<Date>                mReminderTime;
  @JsonProperty("sensitivity")
  private final Optional<Sensitivity>         mSensitivity;
  @JsonProperty("startDate")
  private final Optional<Date>                mStartDate;
  @JsonProperty("subject")
  private final Optional<String>              mSubject;
  @JsonProperty("utcDueDate")
  private final Optional<Date>                mUtcDueDate;
  @JsonProperty("utcStartDate")
  private final Optional<Date>                mUtcStartDate;

  @JsonCreator
  public TaskEventData(
    @JsonProperty("body") Optional<String> body,
    @JsonProperty("bodySize") Optional<Integer> bodySize,
    @JsonProperty("categories") List<String> categories,
    @JsonProperty("completed") boolean completed,
    @JsonProperty("dateCompleted") Optional<Date> dateCompleted,
    @JsonProperty("dueDate") Optional<Date> dueDate,
    @JsonProperty("importance") Optional<Priority> importance,
    @JsonProperty("recurrence") Optional<RecurrenceEventData> recurrence,
    @JsonProperty("reminderSet") boolean reminderSet,
    @JsonProperty("reminderTime") Optional<Date> reminderTime,
    @JsonProperty("sensitivity") Optional<Sensitivity> sensitivity,
    @JsonProperty("startDate") Optional<Date> startDate,
    @JsonProperty("subject") Optional<String> subject,
    @JsonProperty("utcDueDate") Optional<Date> utcDueDate,
    @JsonProperty("utcStartDate") Optional<Date> utcStartDate
  )
  {
    mBody = body;
    mBodySize = bodySize;
    mCategories = categories;
    mCompleted = completed;
    mDateCompleted = dateCompleted;
    mDueDate = dueDate;
    mImportance = importance;
    mRecurrence = recurrence;
    mReminderSet = reminderSet;
    mReminderTime = reminderTime;
    mSensitivity = sensitivity;
    mStartDate = startDate;
    mSubject = subject;
    mUtcDueDate = utcDueDate;
    mUtcStartDate = utcStartDate;
  }

  public Optional<String> getBody()
  {
    return mBody;
  }

  public boolean hasCategories()
  {
    return !mCategories.isEmpty();
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  public boolean isCompleted()
  {
    return mCompleted;
  }

  public Optional<Date> getDateCompleted()
  {
    return mDateCompleted;
  }

  public Optional<Date> getDueDate()
  {
    return mDueDate;
  }

  public Optional<Priority> getImportance()
  {
    return mImportance;
  }

  public Optional<RecurrenceEventData> getRecurrence()
  {
    return mRecurrence;
  }

  public boolean isReminderSet()
  {
    return mReminderSet;
  }

  public Optional<Date> getReminderTime()
  {
    return mReminderTime;
  }

  public Optional<Sensitivity> getSensitivity()
  {
    return mSensitivity;
  }

  public Optional<Date> getStartDate()
  {
    return mStartDate;
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }
}
