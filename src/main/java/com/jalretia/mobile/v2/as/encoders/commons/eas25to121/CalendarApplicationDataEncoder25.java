/*
 * Serializes one calendar event into a flat run of tags for the application-data part of a sync
 * response. encode first writes the event's own fields through encodeCalendarData, then the
 * attendees, then the exceptions, and last a categories container. The tags therefore appear on
 * the wire in that call order. Optional fields are written only when their holder reports a value.
 * Sensitivity, body, recurrence, busy status and meeting status are handed to injected encoders,
 * which all write into the same writer.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas25to121;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.BusyStatusEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarAttendeeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarRecurrenceEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarSensitivityEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ExceptionEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingStatusEncoder;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;
import java.util.List;

public
class CalendarApplicationDataEncoder25 implements CalendarApplicationDataEncoder
{
  /**
   * Tag numbers passed to the writer; changing one changes the tag the client receives for that
   * field.
   */
  public final static int TAG_ALL_DAY_EVENT = 1030;
  public static final int TAG_TIMEZONE      = 1029;
  public static final int TAG_DTSTAMP       = 1041;
  public static final int TAG_START_TIME    = 1063;
  public static final int TAG_END_TIME      = 1042;
  public static final int TAG_CATEGORIES    = 1038;
  public static final int TAG_CATEGORY      = 1039;
  public static final int TAG_LOCATION      = 1047;
  public static final int TAG_REMINDER      = 1060;
  public static final int TAG_ORGANIZER_EMAIL = 1049;
  public static final int TAG_ORGANIZER_NAME  = 1050;
  public static final int TAG_SUBJECT         = 1062;
  public static final int TAG_UID             = 1064;
  public static final int TAG_RESPONSETYPE = 1078;
  private static final int TAG_BODY = 4362;
  private static final int TAG_TYPE = 4358;
  private static final int TAG_DATA = 4363;
  /**
   * Helper encoders supplied by the constructor. Each writes its own part of the event into the
   * writer it is given, and each is called at most once per encode.
   */
  private final CalendarAttendeeEncoder mCalendarAttendeeEncoder;
  private final CalendarRecurrenceEncoder mCalendarRecurrenceEncoder;
  private final ExceptionEncoder mExceptionEncoder;
  private final CalendarSensitivityEncoder mCalendarSensitivityEncoder;
  private final BodyContentEncoder mBodyContentEncoder;
  private final BusyStatusEncoder mBusyStatusEncoder;
  private final MeetingStatusEncoder mMeetingStatusEncoder;

  public CalendarApplicationDataEncoder25(
    CalendarAttendeeEncoder calendarAttendeeEncoder,
    CalendarRecurrenceEncoder calendarRecurrenceEncoder,
    ExceptionEncoder exceptionEncoder,
    CalendarSensitivityEncoder calendarSensitivityEncoder,
    BodyContentEncoder bodyContentEncoder,
    BusyStatusEncoder busyStatusEncoder,
    MeetingStatusEncoder meetingStatusEncoder
  )
  {
    mCalendarAttendeeEncoder = calendarAttendeeEncoder;
    mCalendarRecurrenceEncoder = calendarRecurrenceEncoder;
    mExceptionEncoder = exceptionEncoder;
    mCalendarSensitivityEncoder = calendarSensitivityEncoder;
    mBodyContentEncoder = bodyContentEncoder;
    mBusyStatusEncoder = busyStatusEncoder;
    mMeetingStatusEncoder = meetingStatusEncoder;
  }

  @Override
  public
  String toString()
  {
    // Builds a nested description: the class name, then each listed helper's toString with two
    // spaces added after every newline. For example, a helper returning "A {\n  x\n}" becomes "  A
    // {\n    x\n  }", so multi-line helper output stays indented inside the braces.
    return getClass().getSimpleName() + " {\n" +
          "  " + mCalendarAttendeeEncoder.toString().replaceAll( "\n", "\n  " ) + "\n" +
           "" + "  " + mCalendarRecurrenceEncoder.toString().replaceAll( "\n", "\n  " ) + "\n" +
           "" + "  " + mExceptionEncoder.toString().replaceAll( "\n", "\n  " ) + "\n" +
           "" + "  " + mCalendarSensitivityEncoder.toString().replaceAll( "\n", "\n  " ) + "\n" +
           "" + "  " + mBodyContentEncoder.toString().replaceAll( "\n", "\n  " ) + "\n" +
           "}";
  }

  @Override
  public void encode(
    final AsWriter writer,
    final CalendarEventData syncCommand,
    final BodyPreference bodyPreference
  )
    throws IOException
  {
    // Plain fields, recurrence, busy status and meeting status come first, then attendees, then
    // exceptions. Only the exception encoder also receives the body preference.
    encodeCalendarData( writer, syncCommand, bodyPreference );
    mCalendarAttendeeEncoder.encode( writer, syncCommand );
    mExceptionEncoder.encode( writer, syncCommand, bodyPreference );
    // The single-argument call opens the categories container, which writeEndTag then closes. In
    // between, each list entry becomes its own category tag, in list order.
    if ( syncCommand.hasCategories() )
    {
      List<String> categories = syncCommand.getCategories();
      writer.writeTagWithContent( TAG_CATEGORIES );
      for ( String category : categories )
      {
        writer.writeTagWithContent( TAG_CATEGORY, category );
      }
      writer.writeEndTag();
    }
  }

  /**
   * Writes the event's own fields in a fixed order. Each optional holder is checked with hasValue
   * before getValue is read, so an absent field produces no tag at all.
   */
  private void encodeCalendarData(
    AsWriter writer,
    CalendarEventData data,
    BodyPreference bodyPreference
  )
    throws IOException
  {
    if ( data.getTimezone().hasValue() )
    {
      writer.writeTagWithContent( TAG_TIMEZONE, data.getTimezone().getValue() );
    }
    // The all-day flag is written for every event, as 1 for true and 0 for false, whether or not
    // other fields are present.
    writer.writeTagWithContent( TAG_ALL_DAY_EVENT, data.isAllDayEvent() ? 1 : 0 );
    if ( data.getSubject().hasValue() )
    {
      writer.writeTagWithContent( TAG_SUBJECT, data.getSubject().getValue() );
    }
    if ( data.getSensitivity().hasValue() )
    {
      mCalendarSensitivityEncoder.encode( writer, data.getSensitivity().getValue() );
    }
    if ( data.getDateStamp().hasValue() )
    {
      // The date stamp, start time and end time are each turned into epoch milliseconds with
      // getTime and formatted by UTCDateFormatter with the same flag, so all three share one text
      // format.
      writer.writeTagWithContent(
        TAG_DTSTAMP,
        new UTCDateFormatter( data.getDateStamp().getValue().getTime(), true ).formatUTCDate() );
    }
    if ( data.getStartTime().hasValue() )
    {
      writer.writeTagWithContent( TAG_START_TIME,
        new UTCDateFormatter( data.getStartTime().getValue().getTime(), true ).formatUTCDate() );
    }
    if ( data.getEndTime().hasValue() )
    {
      writer.writeTagWithContent( TAG_END_TIME,
        new UTCDateFormatter( data.getEndTime().getValue().getTime(), true ).formatUTCDate() );
    }
    if ( data.getLocation().hasValue() )
    {
      writer.writeTagWithContent( TAG_LOCATION, data.getLocation().getValue() );
    }
    if ( data.getMinuteReminder().hasValue() )
    {
      // The reminder value is narrowed with intValue before it is written as an integer tag.
      writer.writeTagWithContent( TAG_REMINDER, data.getMinuteReminder().getValue().intValue() );
    }
    if ( data.getOrganizerEmail().hasValue() )
    {
      writer.writeTagWithContent( TAG_ORGANIZER_EMAIL, data.getOrganizerEmail().getValue() );
    }
    if ( data.getOrganizerName().hasValue() )
    {
      writer.writeTagWithContent( TAG_ORGANIZER_NAME, data.getOrganizerName().getValue() );
    }
    if ( data.getBodyContent().hasValue() )
    {
      // The same body content is passed as both the plain and the HTML argument, together with the
      // client's body preference.
      mBodyContentEncoder.encodePlainOrHtml( writer, data.getBodyContent().getValue(), data.getBodyContent().getValue(), bodyPreference );
    }
    // Recurrence is called for every event with the whole event data, unlike the checked fields
    // around it.
    mCalendarRecurrenceEncoder.encode( writer, data );
    if ( data.getBusyStatus().hasValue() )
    {
      mBusyStatusEncoder.encode( writer, data.getBusyStatus().getValue() );
    }
    if ( data.getMeetingStatus().hasValue() )
    {
      mMeetingStatusEncoder.encode( writer, data.getMeetingStatus().getValue() );
    }
    if ( data.getUid().hasValue() )
    {
      writer.writeTagWithContent( TAG_UID, data.getUid().getValue() );
    }
    if ( data.getGlobalObjectId().hasValue() )
    {
    }
  }
}
