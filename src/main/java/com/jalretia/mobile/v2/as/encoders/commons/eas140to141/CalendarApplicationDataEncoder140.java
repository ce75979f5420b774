/*
 * Streams the application data of one calendar event to an AsWriter. encode first writes the
 * event's own fields through encodeCalendarData, then hands the same writer to the attendee
 * encoder, then to the exception encoder, and finally writes the category list. The order of calls
 * is therefore the order of tags in the output. Most fields are optional and are left out when
 * hasValue is false, while the all-day flag and the recurrence call happen for every event. The
 * class holds only its final collaborators and keeps no per-call state.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas140to141;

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

import org.openzal.zal.calendar.AttendeeInviteStatus;

public class CalendarApplicationDataEncoder140 implements CalendarApplicationDataEncoder
{
  public static final int TAG_ALL_DAY_EVENT  = 0x0406;
  public static final int TAG_TIMEZONE       = 0x0405;
  public static final int TAG_DTSTAMP        = 0x0411;
  public static final int TAG_START_TIME     = 0x0427;
  public static final int TAG_END_TIME       = 0x0412;
  public static final int TAG_CATEGORIES     = 0x040E;
  public static final int TAG_CATEGORY       = 0x040F;
  public static final int TAG_LOCATION       = 0x0417;
  public static final int TAG_REMINDER       = 0x0424;
  public static final int TAG_ORGANIZER_EMAIL= 0x0419;
  public static final int TAG_ORGANIZER_NAME = 0x041A;
  public static final int TAG_SUBJECT        = 0x0426;
  public static final int TAG_UID            = 0x0428;
  public static final int TAG_RESPONSETYPE   = 0x0436;
  private static final int TAG_BODY = 0x110A;
  private static final int TAG_TYPE = 0x1106;
  private static final int TAG_DATA = 0x110B;

  private final CalendarAttendeeEncoder mCalendarAttendeeEncoder;
  private final CalendarRecurrenceEncoder mCalendarRecurrenceEncoder;
  private final ExceptionEncoder mExceptionEncoder;
  private final CalendarSensitivityEncoder mCalendarSensitivityEncoder;
  private final BodyContentEncoder mBodyContentEncoder;
  private final BusyStatusEncoder mBusyStatusEncoder;
  private final MeetingStatusEncoder mMeetingStatusEncoder;

  public CalendarApplicationDataEncoder140( CalendarAttendeeEncoder calendarAttendeeEncoder,
                                            CalendarRecurrenceEncoder calendarRecurrenceEncoder,
                                            ExceptionEncoder exceptionEncoder,
                                            CalendarSensitivityEncoder calendarSensitivityEncoder,
                                            BodyContentEncoder bodyContentEncoder,
                                            BusyStatusEncoder busyStatusEncoder,
                                            MeetingStatusEncoder meetingStatusEncoder)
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
  public String toString() {
    // Indents every line of each child's toString by two spaces so nested descriptions line up
    // under this class's name; it covers the attendee, recurrence, exception, sensitivity and body
    // encoders, and a null child makes this throw.
    return getClass().getSimpleName()+" {\n" +
            "  " + mCalendarAttendeeEncoder.toString().replaceAll("\n","\n  ") + "\n" +
            "  " + mCalendarRecurrenceEncoder.toString().replaceAll("\n","\n  ") + "\n" +
            "  " + mExceptionEncoder.toString().replaceAll("\n","\n  ") + "\n" +
            "  " + mCalendarSensitivityEncoder.toString().replaceAll("\n","\n  ") + "\n" +
            "  " + mBodyContentEncoder.toString().replaceAll("\n","\n  ")+ "\n" +
            "}";
  }

  @Override
  public void encode( AsWriter writer, CalendarEventData syncCommand, BodyPreference bodyPreference ) throws IOException
  {
    // Event fields come first, then attendees, exceptions and categories; moving these calls
    // changes the tag order in the stream.
    encodeCalendarData( writer, syncCommand, bodyPreference );
    mCalendarAttendeeEncoder.encode( writer, syncCommand );
    mExceptionEncoder.encode( writer, syncCommand, bodyPreference );
    if( syncCommand.hasCategories() )
    {
      List< String > categories = syncCommand.getCategories();
      // Opens the categories container, writes one category tag per entry in list order,
      // duplicates included, and the writeEndTag below closes it; open and close must stay paired
      // or later tags nest under the wrong parent.
      writer.writeTagWithContent( TAG_CATEGORIES );
      for( String category : categories )
      {
        writer.writeTagWithContent( TAG_CATEGORY, category );
      }
      writer.writeEndTag();
    }
  }

  private void encodeCalendarData( AsWriter writer, CalendarEventData data, BodyPreference bodyPreference ) throws IOException
  {
    if( data.getTimezone().hasValue() )
    {
      writer.writeTagWithContent( TAG_TIMEZONE, data.getTimezone().getValue());
    }
    // Written for every event, unlike the optional fields around it: true becomes 1 and false
    // becomes 0.
    writer.writeTagWithContent( TAG_ALL_DAY_EVENT, data.isAllDayEvent() ? 1 : 0 );
    if( data.getSubject().hasValue() )
    {
      writer.writeTagWithContent( TAG_SUBJECT, data.getSubject().getValue() );
    }
    if( data.getSensitivity().hasValue() )
    {
      mCalendarSensitivityEncoder.encode( writer, data.getSensitivity().getValue() );
    }
    if( data.getDateStamp().hasValue() )
    {
      // Each timestamp is converted from Date to epoch milliseconds and formatted by
      // UTCDateFormatter; start and end time below follow the same pattern.
      writer.writeTagWithContent( TAG_DTSTAMP, new UTCDateFormatter( data.getDateStamp().getValue().getTime(), true ).formatUTCDate() );
    }
    if( data.getStartTime().hasValue() )
    {
      writer.writeTagWithContent( TAG_START_TIME, new UTCDateFormatter( data.getStartTime().getValue().getTime(), true ).formatUTCDate() );
    }
    if( data.getEndTime().hasValue() )
    {
      writer.writeTagWithContent( TAG_END_TIME, new UTCDateFormatter( data.getEndTime().getValue().getTime(), true ).formatUTCDate() );
    }
    if( data.getLocation().hasValue() )
    {
      writer.writeTagWithContent( TAG_LOCATION, data.getLocation().getValue() );
    }
    if( data.getMinuteReminder().hasValue() )
    {
      writer.writeTagWithContent( TAG_REMINDER, data.getMinuteReminder().getValue() );
    }

    // The empty-string fallback makes a missing email count as empty, so the email tag appears
    // only for a non-empty value; the name check is nested inside, so a name without an email is
    // never written.
    if( !data.getOrganizerEmail().optValue( "" ).isEmpty() )
    {
      writer.writeTagWithContent( TAG_ORGANIZER_EMAIL, data.getOrganizerEmail().getValue() );

      if( !data.getOrganizerName().optValue( "" ).isEmpty() )
      {
        writer.writeTagWithContent( TAG_ORGANIZER_NAME, data.getOrganizerName().getValue() );
      }
    }

    if( data.getResponseType().hasValue() )
    {
      // getResponseTypeValue turns the invite status into an integer first; an unmapped status
      // throws before any tag is written.
      writer.writeTagWithContent( TAG_RESPONSETYPE, getResponseTypeValue( data.getResponseType().getValue() ) );
    }

    if( data.getBodyContent().hasValue() )
    {
      // The same body value goes in both content positions, together with the caller's
      // bodyPreference.
      mBodyContentEncoder.encodePlainOrHtml( writer, data.getBodyContent().getValue(), data.getBodyContent().getValue(), bodyPreference );
    }

    // Called for every event with the whole event data, not with one optional field.
    mCalendarRecurrenceEncoder.encode(writer, data);
    if( data.getBusyStatus().hasValue() )
    {
      mBusyStatusEncoder.encode( writer, data.getBusyStatus().getValue() );
    }

    if( data.getMeetingStatus().hasValue() )
    {
      mMeetingStatusEncoder.encode( writer, data.getMeetingStatus().getValue() );
    }

    if( data.getUid().hasValue() )
    {
      writer.writeTagWithContent( TAG_UID, data.getUid().getValue() );
    }

    if( data.getGlobalObjectId().hasValue() )
    {
      // No encoding of GlobalObjectId
    }
  }

  private int getResponseTypeValue( AttendeeInviteStatus value )
  {
    // WAITING, DEFERRED and NEEDS_ACTION all fall through to 5. Example: DEFERRED returns 5 and
    // DECLINED returns 4; any status without a case, or null, makes this method throw.
    switch( value )
    {
      case TENTATIVE:
        return 2;
      case WAITING:
      case DEFERRED:
      case NEEDS_ACTION:
        return 5;
      case DELEGATED:
        return 0;
      case DECLINED:
        return 4;
      case ACCEPTED:
        return 3;
    }

    //Should never get here
    throw new RuntimeException();
  }
}
