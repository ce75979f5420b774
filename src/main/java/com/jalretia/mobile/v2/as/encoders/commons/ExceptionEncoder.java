/*
 * Writes the exceptions of a recurring calendar event as nested elements. Each writeTagWithContent
 * call with only a tag opens an element, and the matching writeEndTag closes it. For each
 * exception, the optional exception data is encoded first, then the parent event's attendees and
 * categories, then the start time and deleted flag. encodeException writes each optional field
 * only when its wrapper has a value, and it sends body, busy status and meeting status to injected
 * encoders.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.AddExceptionEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarMeetingStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.FreeBusyStatus;

public class ExceptionEncoder {

  /**
   * Tag numbers for the exceptions container, a single exception and its start time and deleted
   * flag.
   */
  private static final int TAG_EXCEPTIONS           = 1044;
  private static final int TAG_EXCEPTION            = 1043;
  private static final int TAG_EXCEPTION_STARTTIME  = 1046;
  private static final int TAG_EXCEPTION_DELETED    = 1045;

  private final BodyContentEncoder      mBodyContentEncoder;
  private final CalendarAttendeeEncoder mCalendarAttendeeEncoder;
  private final BusyStatusEncoder       mBusyStatusEncoder;
  private final MeetingStatusEncoder    mMeetingStatusEncoder;

  public ExceptionEncoder(
    BodyContentEncoder bodyContentEncoder,
    CalendarAttendeeEncoder calendarAttendeeEncoder,
    BusyStatusEncoder busyStatusEncoder,
    MeetingStatusEncoder meetingStatusEncoder
  )
  {
    mBodyContentEncoder = bodyContentEncoder;
    mCalendarAttendeeEncoder = calendarAttendeeEncoder;
    mBusyStatusEncoder = busyStatusEncoder;
    mMeetingStatusEncoder = meetingStatusEncoder;
  }

  public void encode(
    AsWriter writer,
    CalendarEventData syncCommand,
    BodyPreference bodyPreference
  ) throws IOException
  {
    // Nothing at all is written when the event reports no added exceptions.
    if (syncCommand.hasAddExceptionEvents())
    {
      List<AddExceptionEventData> exceptions = syncCommand.getAddExceptionEvents();
      writer.writeTagWithContent(TAG_EXCEPTIONS);
      {
        for (AddExceptionEventData exception : exceptions)
        {
          writer.writeTagWithContent(TAG_EXCEPTION);
          {
            // When exception data is missing, the element still gets attendees, categories, start
            // time and deleted flag.
            if (exception.getExceptionData() != null)
            {
              encodeException(writer, exception.getExceptionData(), bodyPreference);
            }

            // Attendees come from the parent event, not the exception, so every exception repeats
            // the same attendee list.
            mCalendarAttendeeEncoder.encode(writer, syncCommand);

						// Categories are also taken from the parent event and are wrapped in their
						// own opened and closed element for each exception.
						if (syncCommand.hasCategories())
						{
							List<String> categories = syncCommand.getCategories();
							writer.writeTagWithContent(1038);
							{
								for (String category : categories)
								{
									writer.writeTagWithContent(1039, category);
								}
							}
							writer.writeEndTag();
						}

            // The start time is written for every exception, so getStartTime must be non-null.
            writer.writeTagWithContent(
              TAG_EXCEPTION_STARTTIME,
              new UTCDateFormatter(exception.getStartTime().getTime(), true).formatUTCDate()
            );

            writer.writeTagWithContent(
              TAG_EXCEPTION_DELETED,
              exception.isExceptionDeleted()
            );
          }
          writer.writeEndTag();
        }
      }
      writer.writeEndTag();
    }
  }

  private void encodeException(
    AsWriter writer,
    CalendarEventData mExceptionData,
    BodyPreference bodyPreference
  ) throws IOException
  {
    // This flag is always written, as 1 or 0, while every field after it is optional.
    writer.writeTagWithContent(1030, mExceptionData.isAllDayEvent() ? 1 : 0);

    if (mExceptionData.getSubject().hasValue()) {
      writer.writeTagWithContent(1062, mExceptionData.getSubject().getValue());
    }

    if (mExceptionData.getDateStamp().hasValue()) {
      writer.writeTagWithContent(
        1041,
        new UTCDateFormatter(mExceptionData.getDateStamp().getValue().getTime(), true).formatUTCDate()
      );
    }

    if (mExceptionData.getStartTime().hasValue()) {
      writer.writeTagWithContent(
        1063,
        new UTCDateFormatter(mExceptionData.getStartTime().getValue().getTime(), true).formatUTCDate()
      );
    }

    if (mExceptionData.getEndTime().hasValue()) {
      writer.writeTagWithContent(
        1042,
        new UTCDateFormatter(mExceptionData.getEndTime().getValue().getTime(), true).formatUTCDate()
      );
    }

    if (mExceptionData.getLocation().hasValue()) {
      writer.writeTagWithContent(1047, mExceptionData.getLocation().getValue());
    }

    if (mExceptionData.getMinuteReminder().hasValue()) {
      writer.writeTagWithContent(
        1060,
        mExceptionData.getMinuteReminder().getValue()
      );
    }

    if (mExceptionData.getResponseType().hasValue()) {
      writer.writeTagWithContent(
        1078,
        getResponseTypeValue(mExceptionData.getResponseType().getValue())
      );
    }

    if (mExceptionData.getBodyContent().hasValue()) {
      // The body value is passed as both the data and the plain text, so the exception body is the
      // same string whichever preference is used.
      mBodyContentEncoder.encodePlainOrHtml(
        writer,
        mExceptionData.getBodyContent().getValue(),
        mExceptionData.getBodyContent().getValue(),
        bodyPreference
      );
    }

    if (mExceptionData.getBusyStatus().hasValue()) {
      mBusyStatusEncoder.encode(writer, mExceptionData.getBusyStatus().getValue());
    }
    
    if (mExceptionData.getMeetingStatus().hasValue()) {
      mMeetingStatusEncoder.encode(writer, mExceptionData.getMeetingStatus().getValue());
    }

  }

  /**
   * Maps the five listed invite statuses to integers, for example ACCEPTED gives 3 and TENTATIVE
   * gives 2. Any other value throws RuntimeException, which stops encoding partway through the
   * output.
   */
  private int getResponseTypeValue(AttendeeInviteStatus value)
  {
    switch (value) {
      case ACCEPTED:
        return 3;
      case DECLINED:
        return 4;
      case DELEGATED:
        return 0;
      case NEEDS_ACTION:
        return 5;
      case TENTATIVE:
        return 2;
    }
    throw new RuntimeException();
  }
}
