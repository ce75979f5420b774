/*
 * Describes a meeting request: timing, location, organizer, recurrence, reminder, sensitivity,
 * busy status, global object id, and the kind of request through the nested Type and Method enums.
 * Jackson builds it only through the @JsonCreator constructor. Each creator property has a getter
 * that Jackson maps back to the same property name, so writing an object out and reading it back
 * lines up field by field. Nothing changes after construction. Start, end, recurrence id, reminder
 * and organizer are Optionals, while the date stamp, location and time zone are plain values.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.CalendarInstanceType;

import java.util.Date;
import java.util.List;

import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.Sensitivity;

public class MeetingRequestEventData
{
  private final boolean                mAllDayEvent;
  private final Optional<Date>         mStartTime;
  /**
   * Unlike start and end time, the stamp is a plain Date, so JSON input without it leaves null
   * here.
   */
  private final Date                   mDateTimeStamp;
  private final Optional<Date>         mEndTime;
  private final CalendarInstanceType   mInstanceType;
  private final String                 mLocation;
  private final Optional<AddAttendeeEventData>     mOrganizer;
  private final Type mType;
  private final Optional<Date>         mRecurrenceId;
  private final Optional<Integer>      mReminder;
  private final Sensitivity            mSensitivity;
  private final String                 mTimezone;
  private final boolean                mResponseRequested;
  /**
   * JSON input without recurrences leaves this null rather than an empty list, so callers that
   * iterate must check for null.
   */
  private final List<RecurrenceEventData> mRecurrences;
  private final FreeBusyStatus         mBusyStatus;

  private final String                 mGlobalObjId;
  private final boolean                mDisallowNewTimeProposal;
  private final Method                 mMethod;
  private final boolean                mActionNeeded;

  @JsonCreator
  public MeetingRequestEventData(
      @JsonProperty("allDayEvent")              boolean allDayEvent,
      @JsonProperty("startTime")                Optional<Date> startTime,
      @JsonProperty("dateTimeStamp")            Date dateTimeStamp,
      @JsonProperty("endTime")                  Optional<Date> endTime,
      @JsonProperty("instanceType")             CalendarInstanceType instanceType,
      @JsonProperty("location")                 String location,
      @JsonProperty("organizer")                Optional<AddAttendeeEventData> organizer,
      @JsonProperty("recurrenceId")             Optional<Date> recurrenceId,
      @JsonProperty("reminder")                 Optional<Integer> reminder,
      @JsonProperty("sensitivity")              Sensitivity sensitivity,
      @JsonProperty("timezone")                 String timezone,
      @JsonProperty("responseRequested")        boolean   responseRequested,
      @JsonProperty("recurrences")              List<RecurrenceEventData> recurrences,
      @JsonProperty("busyStatus")               FreeBusyStatus busyStatus,
      @JsonProperty("globalObjId")              String globalObjId,
      @JsonProperty("disallowNewTimeProposal")  boolean disallowNewTimeProposal,
      @JsonProperty("method")                   Method method,
      @JsonProperty("actionNeeded")             boolean actionNeeded,
      @JsonProperty("type")                     Type type )
  {
    this.mAllDayEvent = allDayEvent;
    this.mStartTime = startTime;
    this.mDateTimeStamp = dateTimeStamp;
    this.mEndTime = endTime;
    this.mInstanceType = instanceType;
    this.mLocation = location;
    this.mOrganizer = organizer;
    this.mRecurrenceId = recurrenceId;
    // The order of assignments has no effect; what matters is that each final field is set exactly
    // once.
    this.mType = type;
    this.mReminder = reminder;
    this.mSensitivity = sensitivity;
    this.mTimezone = timezone;
    this.mResponseRequested = responseRequested;
    this.mRecurrences = recurrences;
    this.mBusyStatus = busyStatus;
    this.mGlobalObjId = globalObjId;
    this.mDisallowNewTimeProposal = disallowNewTimeProposal;
    this.mMethod = method;
    this.mActionNeeded = actionNeeded;
  }

  /**
   * By default Jackson writes and reads these constants by name, so renaming one changes the JSON
   * values it accepts and produces.
   */
  public enum Type
  {
    Unknown,
    Initial,
    Update,
    Info,
    Outdated
  }

  public Type getType()
  {
    return mType;
  }

  public boolean getAllDayEvent()
  {
    return mAllDayEvent;
  }

  public Optional<Date> getStartTime()
  {
    return mStartTime;
  }

  public Date getDateTimeStamp()
  {
    return mDateTimeStamp;
  }

  public Optional<Date> getEndTime()
  {
    return mEndTime;
  }

  public CalendarInstanceType getInstanceType()
  {
    return mInstanceType;
  }

  public String getLocation()
  {
    return mLocation;
  }

  public Optional<AddAttendeeEventData> getOrganizer()
  {
    return mOrganizer;
  }

  public Optional<Date> getRecurrenceId()
  {
    return mRecurrenceId;
  }

  public Optional<Integer> getReminder()
  {
    return mReminder;
  }

  public Sensitivity getSensitivity()
  {
    return mSensitivity;
  }

  public String getTimezone()
  {
    return mTimezone;
  }

  public boolean getResponseRequested()
  {
    return mResponseRequested;
  }

  public List<RecurrenceEventData> getRecurrences()
  {
    return mRecurrences;
  }

  public FreeBusyStatus getBusyStatus()
  {
    return mBusyStatus;
  }

  public String getGlobalObjId()
  {
    return mGlobalObjId;
  }

  public boolean getDisallowNewTimeProposal()
  {
    return mDisallowNewTimeProposal;
  }

  /**
   * Uses an is prefix, which Jackson still maps to actionNeeded, the creator's property name.
   */
  public boolean isActionNeeded()
  {
    return mActionNeeded;
  }

  public Method getMethod()
  {
    return mMethod;
  }

  /**
   * Like Type, this is converted by constant name, so by default a JSON value other than Reply,
   * Request or Cancel fails to deserialize.
   */
  public enum Method
  {
    Reply,
    Request,
    Cancel
  }
}
