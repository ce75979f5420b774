/*
 * Carries a full calendar event as bound by Jackson from JSON: timing, organizer, text, status
 * values, recurrence, and lists of categories, attendees and exceptions. Most scalar properties
 * are wrapped in the project's Optional, while the three lists stay plain and may be null or
 * empty, a case that each has helper folds into one check. Each exception is an
 * AddExceptionEventData wrapping another CalendarEventData, so an event can nest the full data of
 * its exceptions.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.Date;
import java.util.List;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.Sensitivity;

public class CalendarEventData {
  /**
   * This is the only primitive field, so a JSON body without allDayEvent yields false under
   * Jackson defaults rather than an absent value.
   */
  private final boolean mIsAllDayEvent;
  private final Optional<String> mTimezone;
  private final Optional<Date> mStartTime;
  private final Optional<Date> mEndTime;
  private final Optional<String> mLocation;
  private final Optional<Integer> mMinuteReminder;
  private final Optional<String> mOrganizerName;
  private final Optional<String> mOrganizerEmail;
  private final Optional<String> mSubject;
  private final Optional<RecurrenceEventData> mRecurrenceData;
  private final Optional<String> mBodyContent;
  private final Optional<String> mUid;
  private final Optional<FreeBusyStatus> mBusyStatus;
  private final Optional<Sensitivity> mSensitivity;
  private final Optional<CalendarMeetingStatus> mMeetingStatus;
  private final Optional<Date> mDateStamp;
  private final Optional<String> mInstance;
  private final Optional<String> mInstanceType;
  /**
   * The three lists are kept as supplied, not copied, so a getter returns the same list object and
   * changes made through it show up in this event.
   */
  private final List<String> mCategories;
  private final List<AddAttendeeEventData> mAttendeeEvents;
  private final List<AddExceptionEventData> mAddExceptionEvents;
  private final Optional<Boolean> mResponseRequested;
  private final Optional<AttendeeInviteStatus> mResponseType;
  private final Optional<String> mGlobalObjectId;

  /**
   * The JsonProperty strings define the JSON keys. All fields are final and this constructor is
   * the only way to set them, so a new property needs a field, a parameter, an assignment and a
   * getter added together.
   */
  @JsonCreator
  public CalendarEventData(
    @JsonProperty("allDayEvent") boolean isAllDayEvent,
    @JsonProperty("timezone") Optional<String> timezone,
    @JsonProperty("startTime") Optional<Date> startTime,
    @JsonProperty("endTime") Optional<Date> endTime,
    @JsonProperty("location") Optional<String> location,
    @JsonProperty("minuteReminder") Optional<Integer> minuteReminder,
    @JsonProperty("organizerName") Optional<String> organizerName,
    @JsonProperty("organizerEmail") Optional<String> organizerEmail,
    @JsonProperty("subject") Optional<String> subject,
    @JsonProperty("recurrenceData") Optional<RecurrenceEventData> recurrenceData,
    @JsonProperty("bodyContent") Optional<String> bodyContent,
    @JsonProperty("uid") Optional<String> uid,
    @JsonProperty("busyStatus") Optional<FreeBusyStatus> busyStatus,
    @JsonProperty("sensitivity") Optional<Sensitivity> sensitivity,
    @JsonProperty("meetingStatus") Optional<CalendarMeetingStatus> meetingStatus,
    @JsonProperty("dateStamp") Optional<Date> dateStamp,
    @JsonProperty("instance") Optional<String> instance,
    @JsonProperty("instanceType") Optional<String> instanceType,
    @JsonProperty("categories") List<String> categories,
    @JsonProperty("attendeeEvents") List<AddAttendeeEventData> attendeeEvents,
    @JsonProperty("addExceptionEvents") List<AddExceptionEventData> addExceptionEvents,
    @JsonProperty("responseRequested") Optional<Boolean> responseRequested,
    @JsonProperty("responseType") Optional<AttendeeInviteStatus> responseType,
    @JsonProperty("globalObjectId") Optional<String> globalObjectId
  )
  {
    mIsAllDayEvent = isAllDayEvent;
    mTimezone = timezone;
    mStartTime = startTime;
    mEndTime = endTime;
    mLocation = location;
    mMinuteReminder = minuteReminder;
    mOrganizerName = organizerName;
    mOrganizerEmail = organizerEmail;
    mSubject = subject;
    mRecurrenceData = recurrenceData;
    mBodyContent = bodyContent;
    mUid = uid;
    mBusyStatus = busyStatus;
    mSensitivity = sensitivity;
    mMeetingStatus = meetingStatus;
    mDateStamp = dateStamp;
    mInstance = instance;
    mInstanceType = instanceType;
    mCategories = categories;
    mAttendeeEvents = attendeeEvents;
    mAddExceptionEvents = addExceptionEvents;
    mResponseRequested = responseRequested;
    mResponseType = responseType;
    mGlobalObjectId = globalObjectId;
  }

  public boolean isAllDayEvent() {
    return mIsAllDayEvent;
  }

  public Optional<String> getTimezone() {
    return mTimezone;
  }

  public Optional<Date> getStartTime() {
    return mStartTime;
  }

  public Optional<Date> getEndTime() {
    return mEndTime;
  }

  public Optional<String> getLocation() {
    return mLocation;
  }

  public Optional<Integer> getMinuteReminder() {
    return mMinuteReminder;
  }

  public Optional<String> getOrganizerName() {
    return mOrganizerName;
  }

  public Optional<String> getOrganizerEmail() {
    return mOrganizerEmail;
  }

  public Optional<String> getSubject() {
    return mSubject;
  }

  public Optional<RecurrenceEventData> getRecurrenceData() {
    return mRecurrenceData;
  }

  public Optional<String> getBodyContent() {
    return mBodyContent;
  }

  public Optional<String> getUid() {
    return mUid;
  }

  public Optional<FreeBusyStatus> getBusyStatus() {
    return mBusyStatus;
  }

  public Optional<Sensitivity> getSensitivity() {
    return mSensitivity;
  }

  public Optional<CalendarMeetingStatus> getMeetingStatus() {
    return mMeetingStatus;
  }

  public Optional<Date> getDateStamp() {
    return mDateStamp;
  }

  public Optional<String> getInstance() {
    return mInstance;
  }

  public Optional<String> getInstanceType() {
    return mInstanceType;
  }

  public List<String> getCategories() {
    return mCategories;
  }

  public List<AddAttendeeEventData> getAttendeeEvents() {
    return mAttendeeEvents;
  }

  public List<AddExceptionEventData> getAddExceptionEvents() {
    return mAddExceptionEvents;
  }

  /**
   * Although named like a boolean test, this returns the wrapped Optional<Boolean>, so callers
   * must check and unwrap it before using it in a condition.
   */
  public Optional<Boolean> isResponseRequested() {
    return mResponseRequested;
  }

  public Optional<AttendeeInviteStatus> getResponseType() {
    return mResponseType;
  }

  public Optional<String> getGlobalObjectId() {
    return mGlobalObjectId;
  }

  /**
   * Null and empty both count as no attendees, so after a true result getAttendeeEvents is
   * non-null and holds at least one element.
   */
  public boolean hasAttendeeEvents() {
    return mAttendeeEvents != null && !mAttendeeEvents.isEmpty();
  }

  /**
   * This applies the same null-or-empty rule to the category list.
   */
  public boolean hasCategories() {
    return mCategories != null && ! mCategories.isEmpty();
  }

  /**
   * For example, a body with addExceptionEvents set to [] gives false here, and so does one that
   * leaves the key out, since Jackson then passes null for the list.
   */
  public boolean hasAddExceptionEvents() {
    return mAddExceptionEvents != null && !mAddExceptionEvents.isEmpty();
  }
}
