/*
 * Holds the fields of one calendar item from a sync command, with each single value wrapped in an
 * Optional that stays empty until set. CalendarDataParser, in the same package, fills it through
 * the package-private setters as it walks the WBXML tags, and a Jackson creator constructor can
 * also build it from JSON. Date strings are parsed in UTC by a formatter owned by the instance.
 * The start and end setters work together so that an end equal to the start is moved one second
 * later, whichever of the two arrives first. interpret hands the object to an
 * ApplicationDataInterpreter.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;
import com.jalretia.mobile.v2.as.parsers.ApplicationDataInterpreter;
import com.jalretia.mobile.v2.engine.actions.factories.ActionFactoryWithSyncState;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.openzal.zal.Utils;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.Sensitivity;

public class CalendarCommandData implements ApplicationData
{

  /**
   * Through the no-arg constructor every Optional starts empty; an empty one means no value was
   * set or, for the date fields, that the string failed to parse.
   */
  private Optional<Boolean>           mAllDayEvent;
  /**
   * Lists are replaced whole by their setters, not appended to; the no-arg constructor starts them
   * as the immutable empty list, so adding to a default list throws UnsupportedOperationException.
   */
  private List<CalendarAttendee>      mAttendes;
  private List<CalendarException>     mExceptions;
  private Optional<String>            mBodyCalendarNameSpace;
  private Optional<String>            mTimezone;
  private Optional<FreeBusyStatus>    mBusyStatus;
  private Optional<String>            mOrganizerEmail;
  private Optional<String>            mOrganizerName;
  private Optional<CalendarRecurrence> mRecurrence;
  /**
   * The date fields hold instants parsed by mDateFormat from the compact UTC form.
   */
  private Optional<Date>              mDtStamp;
  private Optional<Date>              mEndTime;
  private Optional<String>            mLocation;
  private Optional<Integer>           mReminder;             //minutes before the event
  private Optional<Sensitivity>       mSensitivity;
  private Optional<String>            mSubject;
  private Optional<Date>              mStartTime;
  private Optional<String>            mUid;
  private Optional<GlobalInviteStatus> mMeetingStatus;
  private List<String>                mCategories;

  // Airsync
  private Optional<Boolean> mResponseRequest;
  private Optional<String> mAppointmentReplyTime;
  private Optional<Integer> mSetDisallowNewTimeProp;
  private Optional<Integer> mResponseType;
  private Optional<String> mOnlineMeetingConfLink;
  private Optional<String> mMeetingExternalLink;
  private Optional<String> mBody;


  //Calendar exception
  private Optional<Integer> mInstanceType;
  private Optional<String> mRecurrenceId;
  private Optional<String> mGlobalObj;
  private Optional<String> mType;
  private Optional<String> mData;
  private Optional<BodyData> mBodyBase;
  private Optional<Integer> mNativeBodyBase;

  /**
   * One formatter per instance, set to UTC in the creator constructor and shared by setDtStamp,
   * setEndTime and setStartTime.
   */
  private final DateFormat mDateFormat;

  /**
   * Delegates to the creator constructor with every Optional empty and every list empty, so the
   * formatter is set up on this path too. The argument order must match the creator constructor's
   * parameters, because several neighbouring parameters share a type and a swap would still
   * compile.
   */
  public CalendarCommandData()
  {
    this(
      new Optional<Boolean>(),
      Collections.<CalendarAttendee>emptyList(),
      Collections.<CalendarException>emptyList(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<FreeBusyStatus>(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<CalendarRecurrence>(),
      new Optional<Date>(), new Optional<Date>(),
      new Optional<String>(),
      new Optional<Integer>(),
      new Optional<Sensitivity>(),
      new Optional<String>(),
      new Optional<Date>(),
      new Optional<String>(),
      new Optional<GlobalInviteStatus>(),
      Collections.<String>emptyList(),
      new Optional<Boolean>(),
      new Optional<String>(),
      new Optional<Integer>(),
      new Optional<Integer>(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<Integer>(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<String>(),
      new Optional<BodyData>(),
      new Optional<Integer>()
    );
  }

  /**
   * Jackson binds values by the JSON names; note that "disallowNewTimeProp" goes to
   * mSetDisallowNewTimeProp and "attendes" to the attendee list. Arguments are stored as given,
   * with no copying or null checks.
   */
  @JsonCreator
  public CalendarCommandData(
    @JsonProperty( "allDayEvent" ) Optional<Boolean> allDayEvent,
    @JsonProperty( "attendes" ) List<CalendarAttendee> attendes,
    @JsonProperty( "exceptions" ) List<CalendarException> exceptions,
    @JsonProperty( "bodyCalendarNameSpace" ) Optional<String> bodyCalendarNameSpace,
    @JsonProperty( "timezone" ) Optional<String> timezone,
    @JsonProperty( "busyStatus" ) Optional<FreeBusyStatus> busyStatus,
    @JsonProperty( "organizerEmail" ) Optional<String> organizerEmail,
    @JsonProperty( "organizerName" ) Optional<String> organizerName,
    @JsonProperty( "recurrence" ) Optional<CalendarRecurrence> recurrence,
    @JsonProperty( "dtStamp" ) Optional<Date> dtStamp,
    @JsonProperty( "endTime" ) Optional<Date> endTime,
    @JsonProperty( "location" ) Optional<String> location,
    @JsonProperty( "reminder" ) Optional<Integer> reminder,
    @JsonProperty( "sensitivity" ) Optional<Sensitivity> sensitivity,
    @JsonProperty( "subject" ) Optional<String> subject,
    @JsonProperty( "startTime" ) Optional<Date> startTime,
    @JsonProperty( "uid" ) Optional<String> uid,
    @JsonProperty( "meetingStatus" ) Optional<GlobalInviteStatus> meetingStatus,
    @JsonProperty( "categories" ) List<String> categories,
    @JsonProperty( "responseRequest" ) Optional<Boolean> responseRequest,
    @JsonProperty( "appointmentReplyTime" ) Optional<String> appointmentReplyTime,
    @JsonProperty( "disallowNewTimeProp" ) Optional<Integer> setDisallowNewTimeProp,
    @JsonProperty( "responseType" ) Optional<Integer> responseType,
    @JsonProperty( "onlineMeetingConfLink" ) Optional<String> onlineMeetingConfLink,
    @JsonProperty( "meetingExternalLink" ) Optional<String> meetingExternalLink,
    @JsonProperty( "body" ) Optional<String> body,
    @JsonProperty( "instanceType" ) Optional<Integer> instanceType,
    @JsonProperty( "recurrenceId" ) Optional<String> recurrenceId,
    @JsonProperty( "globalObj" ) Optional<String> globalObj,
    @JsonProperty( "type" ) Optional<String> type,
    @JsonProperty( "data" ) Optional<String> data,
    @JsonProperty( "bodyBase" ) Optional<BodyData> bodyBase,
    @JsonProperty( "nativeBodyBase" ) Optional<Integer> nativeBodyBase
  )
  {
    mAllDayEvent = allDayEvent;
    mAttendes = attendes;
    mExceptions = exceptions;
    mBodyCalendarNameSpace = bodyCalendarNameSpace;
    mTimezone = timezone;
    mBusyStatus = busyStatus;
    mOrganizerEmail = organizerEmail;
    mOrganizerName = organizerName;
    mRecurrence = recurrence;
    mDtStamp = dtStamp;
    mEndTime = endTime;
    mLocation = location;
    mReminder = reminder;
    mSensitivity = sensitivity;
    mSubject = subject;
    mStartTime = startTime;
    mUid = uid;
    mMeetingStatus = meetingStatus;
    mCategories = categories;
    mResponseRequest = responseRequest;
    mAppointmentReplyTime = appointmentReplyTime;
    mSetDisallowNewTimeProp = setDisallowNewTimeProp;
    mResponseType = responseType;
    mOnlineMeetingConfLink = onlineMeetingConfLink;
    mMeetingExternalLink = meetingExternalLink;
    mBody = body;
    mInstanceType = instanceType;
    mRecurrenceId = recurrenceId;
    mGlobalObj = globalObj;
    mType = type;
    mData = data;
    mBodyBase = bodyBase;
    mNativeBodyBase = nativeBodyBase;

    // The pattern reads a four-digit year, a two-digit month and day, a literal T, then hours,
    // minutes and seconds and a literal Z; because the quoted Z is not read as a zone, setting UTC
    // here is what makes the times UTC.
    mDateFormat = new SimpleDateFormat( "yyyyMMdd'T'HHmmss'Z'" );
    mDateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
  }

  public Optional<Boolean>
  getAllDayEvent()
  {
    return mAllDayEvent;
  }

  public List<CalendarAttendee>
  getAttendees()
  {
    return mAttendes;
  }

  public List<CalendarException>
  getExceptions()
  {
    return mExceptions;
  }

  public Optional<String>
  getBodyCalendarNameSpace()
  {
    return mBodyCalendarNameSpace;
  }

  void
  setTimeZone( String timezone )
  {
    // The zone string is stored as received, without parsing.
    mTimezone = new Optional<String>( timezone );
  }

  public
  Optional<String> getTimezone()
  {
    return mTimezone;
  }

  void
  setAllDayEvent( boolean allDayEvent )
  {
    mAllDayEvent = new Optional<Boolean>( allDayEvent );
  }

  void
  setBusyStatus( FreeBusyStatus busyStatus )
  {
    mBusyStatus = new Optional<FreeBusyStatus>( busyStatus );
  }

  void
  setOrganizerEmail( String email )
  {
    // Every semicolon is stripped, so "x;y;" becomes "xy"; a null email would throw a
    // NullPointerException at replaceAll.
    mOrganizerEmail = new Optional<String>( email.replaceAll( ";", "" ) );
  }

  public Optional<FreeBusyStatus>
  getBusyStatus()
  {
    return mBusyStatus;
  }


  public Optional<String>
  getOrganizerEmail()
  {
    return mOrganizerEmail;
  }

  void
  setOrganizerName( String name )
  {
    mOrganizerName = new Optional<String>( name );
  }

  public Optional<String>
  getOrganizerName()
  {
    return mOrganizerName;
  }

  /**
   * Unlike most setters this one takes the Optional itself, so an empty one clears the recurrence;
   * the parser wraps its result before calling.
   */
  void setRecurrence( Optional<CalendarRecurrence> recurrence )
  {
    mRecurrence = recurrence;
  }

  public Optional<CalendarRecurrence>
  getRecurrence()
  {
    return mRecurrence;
  }


  void setDtStamp( String dtStamp )
  {
    try {
      mDtStamp = new Optional<Date>( mDateFormat.parse( dtStamp ) );
    }
    catch( ParseException e ) {
      // A bad string is logged and the stamp is cleared, dropping any earlier value instead of
      // failing the whole parse.
      ZELog.mobile.warn( Utils.exceptionToString( e ) );
      mDtStamp = new Optional<Date>();
    }
  }

  public Optional<Date>
  getDtStamp()
  {
    return mDtStamp;
  }

  void setEndTime( String endTime )
  {
    try {
      // The end is checked against whatever start is already set; if the start comes later,
      // setStartTime repeats the check.
      mEndTime = fixEndTime( mDateFormat.parse( endTime ) );
    }
    catch( ParseException e ) {
      ZELog.mobile.warn( Utils.exceptionToString( e ) );
      mEndTime = new Optional<Date>();
    }
  }

  public Optional<Date>
  getEndTime()
  {
    // The check runs again on read, so an end restored through the JSON constructor is corrected
    // too; running it twice changes nothing, because a moved end no longer equals the start.
    if( mEndTime.hasValue() ) {
      return fixEndTime( mEndTime.getValue() );
    }
    return mEndTime;
  }

  private
  Optional<Date> fixEndTime( Date endTime )
  {
    // Moves the end only when a start is set and its milliseconds equal the end's: a start of 5000
    // ms with an end of 5000 ms gives 6000 ms, while an end of 7000 ms is kept. Without a start
    // the end comes back unchanged in a new Optional.
    if( mStartTime.hasValue() && ( !mStartTime.hasValue() || mStartTime.getValue().getTime() == endTime.getTime() ) ) {
      return new Optional<Date>( new Date( mStartTime.getValue().getTime() + 1000 ) ); // an end equal to the start is moved one second later
    }
    return new Optional<Date>( endTime );
  }


  void setLocation( String location )
  {
    mLocation = new Optional<String>( location );
  }

  public Optional<String>
  getLocation()
  {
    return mLocation;
  }


  void setReminder( int reminder )
  {
    mReminder = new Optional<Integer>( reminder );
  }

  public Optional<Integer>
  getReminder()
  {
    return mReminder;
  }


  void setSensitivity( Sensitivity sensitivity )
  {
    mSensitivity = new Optional<Sensitivity>( sensitivity );
  }

  public Optional<Sensitivity> getSensitivity()
  {
    return mSensitivity;
  }


  void setSubject( String subject )
  {
    mSubject = new Optional<String>( subject );
  }

  public Optional<String> getSubject()
  {
    return mSubject;
  }

  void setStartTime( String startTime )
  {
    try {
      // The start is stored before the stored end is checked again, because fixEndTime compares
      // against mStartTime.
      mStartTime = new Optional<Date>( mDateFormat.parse( startTime ) );
      // This keeps the one-second rule when the end tag was read before the start tag.
      if( mEndTime.hasValue() ) {
        mEndTime = fixEndTime( mEndTime.getValue() );
      }
    }
    catch( ParseException e ) {
      // On a bad string the start is cleared, and any stored end is left as it was.
      ZELog.mobile.warn( Utils.exceptionToString( e ) );
      mStartTime = new Optional<Date>();
    }
  }

  public Optional<Date>
  getStartTime()
  {
    return mStartTime;
  }


  void setUID( String uuid )
  {
    mUid = new Optional<String>( uuid );
  }

  public Optional<String> getUid()
  {
    return mUid;
  }

  void setMeetingStatus( GlobalInviteStatus meetingStatus )
  {
    mMeetingStatus = new Optional<GlobalInviteStatus>( meetingStatus );
  }

  public Optional<GlobalInviteStatus>
  getMeetingStatus()
  {
    return mMeetingStatus;
  }

  /**
   * The list is stored as given, replacing the current one.
   */
  void
  setAttendees( List<CalendarAttendee> attendees )
  {
    mAttendes = attendees;
  }

  void
  setCategories( List<String> categories )
  {
    mCategories = categories;
  }

  public List<String>
  getCategories()
  {
    return mCategories;
  }

  void
  setExceptions( List<CalendarException> exceptions )
  {
    mExceptions = exceptions;
  }


  void
  setResponseRequest( boolean b )
  {
    mResponseRequest = new Optional<Boolean>( b );
  }

  public Optional<Boolean>
  getResponseRequest()
  {
    return mResponseRequest;
  }

  void
  setAppointmentReplyTime( String appointmentReply )
  {
    mAppointmentReplyTime = new Optional<String>( appointmentReply );
  }

  public Optional<String>
  getAppointmentReplyTime()
  {
    return mAppointmentReplyTime;
  }

  void
  setDisallowNewTimeProp( int setDisallow )
  {
    mSetDisallowNewTimeProp = new Optional<Integer>( setDisallow );
  }

  public Optional<Integer>
  getDisallowNewTimeProp()
  {
    return mSetDisallowNewTimeProp;
  }

  void
  setResponseType( int responseType )
  {
    mResponseType = new Optional<Integer>( responseType );
  }

  public Optional<Integer>
  getResponseType()
  {
    return mResponseType;
  }

  void
  setOnlineMeetingConfLink( String online )
  {
    mOnlineMeetingConfLink = new Optional<String>( online );
  }

  public Optional<String>
  getOnlineMeetingConfLink()
  {
    return mOnlineMeetingConfLink;
  }

  void
  setMeetingExternalLink( String external )
  {
    mMeetingExternalLink = new Optional<String>( external );
  }

  public Optional<String>
  getMeetingExternalLink()
  {
    return mMeetingExternalLink;
  }

  void
  setBody( String body )
  {
    mBody = new Optional<String>( body );
  }

  void
  setInstanceType( int instanceType )
  {
    mInstanceType = new Optional<Integer>( instanceType );
  }

  public Optional<Integer>
  getInstanceType()
  {
    return mInstanceType;
  }

  void
  setRecurrenceId( String recurrenceId )
  {
    mRecurrenceId = new Optional<String>( recurrenceId );
  }

  public Optional<String>
  getRecurrenceId()
  {
    return mRecurrenceId;
  }

  void
  setGlobalObj( String obj )
  {
    mGlobalObj = new Optional<String>( obj );
  }

  public Optional<String>
  getGlobalObj()
  {
    return mGlobalObj;
  }

  public Optional<String>
  getType()
  {
    return mType;
  }

  void
  setType( Optional<String> type )
  {
    mType = type;
  }

  public Optional<String>
  getData()
  {
    return mData;
  }

  void
  setData( Optional<String> data )
  {
    mData = data;
  }

  /**
   * This setter and setNativeBodyBase are public, unlike the other setters, so code outside the
   * package can also set them.
   */
  public void
  setBodyBase( BodyData bodyBase )
  {
    mBodyBase = new Optional<BodyData>( bodyBase );
  }

  public void setNativeBodyBase( Integer value )
  {
    mNativeBodyBase = new Optional<Integer>( value );
  }

  public Optional<Integer> getNativeBodyBase()
  {
    return mNativeBodyBase;
  }

  /**
   * Returns this same instance unchanged; CalendarDataParser calls it as the last step of parse.
   */
  public CalendarCommandData
  validate()
  {
    return this;
  }

  @Override
  public Optional<String>
  getBody()
  {
    return mBody;
  }

  @Override
  public Optional<BodyData>
  getBodyBase()
  {
    return mBodyBase;
  }

  /**
   * Passes itself and the action factory to the interpreter and returns whatever the interpreter
   * produces, so the interpreter decides the result type T.
   */
  @Override
  public <T> T
  interpret( ApplicationDataInterpreter<T> interpreter, ActionFactoryWithSyncState actionFactory )
  {
    return interpreter.interpret( this, actionFactory );
  }
}
