/*
 * Turns a run of WBXML tags into a CalendarCommandData. The outer parse creates an empty object,
 * then pulls one tag at a time and hands it to the per-tag parse. That method reads the tag's
 * content through the shared ASWbxmlParser and stores it with the matching setter. The loop ends
 * when input runs out or tag 1 appears, and the filled object comes back after validate.
 * Recurrence and categories use injected parsers, while the other nested parsers are created fresh
 * for each tag.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.List;

public class CalendarDataParser
{

  /**
   * These are compared with the integer tags returned by parser.next().
   */
  public static final int
    TIMEZONE = 1029,
    ALL_DAY_EVENT = 1030,

    BODY = 1035,
    BUSY_STATUS = 1037,
    ORGANIZER_EMAIL = 1049,
    ORGANIZER_NAME = 1050,
    RECURRENCE = 1051,
    DT_STAMP = 1041,
    END_TIME = 1042,
    LOCATION = 1047,
    REMINDER = 1060,                           //minutes before the event
    SENSITIVITY = 1061,
    SUBJECT = 1062,
    START_TIME = 1063,
    UID = 1064,
    MEETING_STATUS = 1048,
    ATTENDEES = 1031,
    CATEGORIES = 1038,
    EXCEPTIONS = 1044,

    // Airsync
    RESPONSE_REQUESTED = 1076,
    APPOINTMENT_REPLY_TIME = 1077,
    CATEGORY = 1039,
    RTF = 1040,
    DISALLOW_NEW_TIME_PROPO = 1075,
    RESPONSE_TYPE = 1078,

    ONLINEMEETINGCONFLINK = 1082,
    ONLINEMEETINGEXTERNALLINK = 1083,

    BODY_AIRSYNC = 4362;

  private final CalendarRecurrenceParser mCalendarRecurrenceParser;
  private final CategoriesParser         mCategoriesParser;

  @Inject
  public
  CalendarDataParser(
    CalendarRecurrenceParser calendarRecurrenceParser,
    CategoriesParser categoriesParser )
  {
    mCalendarRecurrenceParser = calendarRecurrenceParser;
    mCategoriesParser = categoriesParser;
  }

  public
  CalendarCommandData parse( ASWbxmlParser parser ) throws IOException
  {
    CalendarCommandData calendarCommandData = new CalendarCommandData();
    int tag;
    boolean shouldEnd = false;
    // hasNext stops the loop at the end of input, and shouldEnd stops it right after tag 1, so
    // later tags stay unread for the caller.
    while( parser.hasNext() && !shouldEnd ) {
      tag = parser.next();
      shouldEnd = parse( parser, tag, calendarCommandData );
    }

    return calendarCommandData.validate();
  }

  public
  boolean parse( ASWbxmlParser parser, int tag, CalendarCommandData calendarCommandData )
    throws IOException
  {
    // Content is read only when the parser reports some, so an empty element sets nothing and its
    // field stays empty.
    if( parser.hasContent() ) {
      switch( tag ) {
        case TIMEZONE:
          calendarCommandData.setTimeZone( parser.readString() );
          break;

        case ALL_DAY_EVENT:
          // Only the integer 1 gives true; 0, 2 or any other value gives false.
          calendarCommandData.setAllDayEvent( parser.readInt() == 1 );
          break;

        case ATTENDEES:
          AttendeesParser attendeesParser = new AttendeesParser();
          calendarCommandData.setAttendees( attendeesParser.parse( parser ) );
          break;

        case BODY:
          calendarCommandData.setBody( parser.readString() );
          break;

        case BUSY_STATUS:
          BusyStatusParser busyStatusParser = new BusyStatusParser();
          // For values outside 0 to 3 BusyStatusParser throws, and the exception passes up through
          // this method and the outer loop.
          calendarCommandData.setBusyStatus( busyStatusParser.parse( parser ) );
          break;

        case CATEGORIES:
          calendarCommandData.setCategories( mCategoriesParser.parse( parser ) );
          break;
        case DT_STAMP:
          calendarCommandData.setDtStamp( parser.readString() );
          break;
        case END_TIME:
          calendarCommandData.setEndTime( parser.readString() );
          break;

        case EXCEPTIONS:
          CalendarExceptionParser calendarExceptionParser = new CalendarExceptionParser();
          // The nested exception list replaces any list set earlier.
          List<CalendarException> exceptions = calendarExceptionParser.parseMany( parser );
          calendarCommandData.setExceptions( exceptions );
          break;
        case LOCATION:
          calendarCommandData.setLocation( parser.readString() );
          break;

        case ORGANIZER_EMAIL:
          calendarCommandData.setOrganizerEmail( parser.readString() );
          break;

        case ORGANIZER_NAME:
          calendarCommandData.setOrganizerName( parser.readString() );
          break;

        case RECURRENCE:
          // The result is wrapped here because setRecurrence takes an Optional.
          calendarCommandData.setRecurrence( new Optional<>( mCalendarRecurrenceParser.parse( parser ) ) );
          break;
        case REMINDER:
          calendarCommandData.setReminder( parser.readInt() );
          break;

        case SENSITIVITY:
          SensitivityParser sensitivityParser = new SensitivityParser();
          calendarCommandData.setSensitivity( sensitivityParser.parse( parser ) );
          break;

        case SUBJECT:
          calendarCommandData.setSubject( parser.readString() );
          break;

        // Start and end may arrive in either order, because CalendarCommandData checks the end
        // again when the start is set.
        case START_TIME:
          calendarCommandData.setStartTime( parser.readString() );
          break;

        case UID:
          calendarCommandData.setUID( parser.readString() );
          break;

        case RESPONSE_REQUESTED:
          calendarCommandData.setResponseRequest( parser.readInt() == 1 );
          break;

        case APPOINTMENT_REPLY_TIME:
          calendarCommandData.setAppointmentReplyTime( parser.readString() );
          break;
        case DISALLOW_NEW_TIME_PROPO:
          calendarCommandData.setDisallowNewTimeProp( parser.readInt() );
          break;
        case RESPONSE_TYPE:
          calendarCommandData.setResponseType( parser.readInt() );
          break;
        case ONLINEMEETINGCONFLINK:
          calendarCommandData.setOnlineMeetingConfLink( parser.readString() );
          break;
        case ONLINEMEETINGEXTERNALLINK:
          calendarCommandData.setMeetingExternalLink( parser.readString() );
          break;
        case BODY_AIRSYNC:
          calendarCommandData.setBodyBase( new BodyParser().parse( parser ) );
          break;
        // Tags with no case here are skipped without reading their content.
        default:
          break;
      }
    }
    // This check runs whether or not the tag had content, so tag 1 ends the outer loop even when
    // it is empty.
    if( tag == 1 ) {
      return true;
    }
    return false;
  }

}
