/*
 * Writes the meeting-request block of an email item through an AsWriter. When the email carries
 * meeting-request data, it opens one container tag and writes the request's fields as child tags
 * in a fixed order. It hands the no-new-time-proposal flag and the message type to the two
 * injected encoders, then closes the container. The private resolve methods turn enum fields into
 * small integers, and UTCDateFormatter formats each date field. The instance keeps no state
 * besides its two collaborators, so one instance can serve every call.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.MeetingRequestEventData;
import com.jalretia.mobile.v2.as.events.types.CalendarInstanceType;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.Sensitivity;

@Singleton
public class MeetingRequestEncoderImpl implements MeetingRequestEncoder {

  /**
   * Integer tag codes passed to the writer: the container code opens the block and each other code
   * names one child field.
   */
  private static final int TAG_MEETING_REQUEST       = 546;
  private static final int TAG_START_TIME            = 561;
  private static final int TAG_END_TIME              = 542;
  private static final int TAG_DT_STAMP              = 541;
  private static final int TAG_INSTANCE_TYPE         = 543;
  private static final int TAG_ALL_DAY_EVENT         = 538;
  private static final int TAG_LOCATION              = 545;
  private static final int TAG_ORGANIZER_EMAIL       = 547;
  private static final int TAG_RECURRENCE_ID         = 548;
  private static final int TAG_REMINDER              = 549;
  private static final int TAG_RESPONSE_REQUESTED    = 550;
  private static final int TAG_SENSITIVITY           = 562;
  private static final int TAG_BUSY_STATUS           = 544;
  private static final int TAG_TIMEZONE              = 563;
  private static final int TAG_GLOBAL_OBJ            = 564;

  private MeetingMessageTypeEncoder mMeetingMessageTypeEncoder;
  private DisallowNewTimeProposalEncoder mDisallowNewTimeProposalEncoder;


  /**
   * Both collaborators are stored as given, and encode calls both of them for every meeting
   * request, so neither may be null.
   */
  public MeetingRequestEncoderImpl(MeetingMessageTypeEncoder meetingMessageTypeEncoder,
                                   DisallowNewTimeProposalEncoder disallowNewTimeProposalEncoder) {
    mMeetingMessageTypeEncoder = meetingMessageTypeEncoder;
    mDisallowNewTimeProposalEncoder = disallowNewTimeProposalEncoder;
  }

  @Override
  public void encode(AsWriter writer, EmailEventData syncCommand) throws IOException {
    // Emails without meeting-request data produce no output at all, not even an empty container.
    if (syncCommand.hasMeetingRequestDataEvent()) {
      MeetingRequestEventData meetingRequest = syncCommand.getMeetingRequestData().getValue();
      // The one-argument form opens a container that stays open until writeEndTag at the end of
      // this block, so every field written between them is nested inside it.
      writer.writeTagWithContent(TAG_MEETING_REQUEST);
      writer.writeTagWithContent(TAG_ALL_DAY_EVENT, meetingRequest.getAllDayEvent());
      // Start, end and recurrence-id times are optional and are skipped when absent, while the
      // date stamp is always written; each date goes through UTCDateFormatter with false as its
      // second argument.
      if (meetingRequest.getStartTime().hasValue()) {
        writer.writeTagWithContent(TAG_START_TIME, new UTCDateFormatter(meetingRequest.getStartTime().getValue().getTime(), false).formatUTCDate());
      }
      writer.writeTagWithContent(TAG_DT_STAMP, new UTCDateFormatter(meetingRequest.getDateTimeStamp().getTime(), false).formatUTCDate());
      if (meetingRequest.getEndTime().hasValue()) {
        writer.writeTagWithContent(TAG_END_TIME, new UTCDateFormatter(meetingRequest.getEndTime().getValue().getTime(), false).formatUTCDate());
      }
      // Mapped through resolveInstanceType; for example, SINGLE_INSTANCE_OF_RECURRENT is written
      // as 2.
      writer.writeTagWithContent(TAG_INSTANCE_TYPE, resolveInstanceType(meetingRequest.getInstanceType()));
      // An empty location string writes no tag.
      if (!meetingRequest.getLocation().isEmpty()) {
        writer.writeTagWithContent(TAG_LOCATION, meetingRequest.getLocation());
      }
      // Only the organizer's attendee email is written, not the rest of the organizer data.
      if (meetingRequest.getOrganizer().hasValue()) {
        writer.writeTagWithContent(TAG_ORGANIZER_EMAIL, meetingRequest.getOrganizer().getValue().getAttendeeEmail());
      }
      if (meetingRequest.getRecurrenceId().hasValue()) {
        writer.writeTagWithContent(TAG_RECURRENCE_ID, new UTCDateFormatter(meetingRequest.getRecurrenceId().getValue().getTime(), false).formatUTCDate());
      }
      if (meetingRequest.getReminder().hasValue()) {
        writer.writeTagWithContent(TAG_REMINDER, meetingRequest.getReminder().getValue());
      }
      writer.writeTagWithContent(TAG_RESPONSE_REQUESTED, meetingRequest.getResponseRequested());
      if (!meetingRequest.getRecurrences().isEmpty()) {
      }
      writer.writeTagWithContent(TAG_SENSITIVITY, resolveSensitivity(meetingRequest.getSensitivity()));
      // Busy status goes through the FreeBusyStatus overload, so Busy is written as 2 and
      // BusyUnavailable as 3.
      writer.writeTagWithContent(TAG_BUSY_STATUS, resolveSensitivity(meetingRequest.getBusyStatus()));
      writer.writeTagWithContent(TAG_TIMEZONE, meetingRequest.getTimezone());
      writer.writeTagWithContent(TAG_GLOBAL_OBJ, meetingRequest.getGlobalObjId());
      // The boolean becomes 1 or 0 before the delegate writes it.
      mDisallowNewTimeProposalEncoder.encode(writer, meetingRequest.getDisallowNewTimeProposal() ? 1 : 0);

      mMeetingMessageTypeEncoder.encode(writer, meetingRequest.getType());

      // Closes the container opened above, which only matches if both delegates leave their own
      // tags balanced.
      writer.writeEndTag();

    }
  }

  /**
   * Maps Tentative, BusyTentative, Busy and BusyUnavailable to 0 through 3, and any other status
   * falls through to 0.
   */
  private int resolveSensitivity(FreeBusyStatus freeBusyStatus) {
    switch (freeBusyStatus) {
      case Tentative:
        return 0;
      case BusyTentative:
        return 1;
      case Busy:
        return 2;
      case BusyUnavailable:
        return 3;
    }
    return 0;
  }

  /**
   * Maps NONE, PERSONAL, PRIVATE and CONFIDENTIAL to 0 through 3, with any other value falling
   * back to 0.
   */
  private int resolveSensitivity(Sensitivity sensitivity) {
    switch (sensitivity) {
      case NONE:
        return 0;
      case PERSONAL:
        return 1;
      case PRIVATE:
        return 2;
      case CONFIDENTIAL:
        return 3;
    }
    return 0;
  }

  /**
   * Maps the four instance kinds to 0 through 3 in the order listed, and an unlisted kind yields 0
   * rather than failing; as with the other switches here, a null argument throws
   * NullPointerException.
   */
  private int resolveInstanceType(CalendarInstanceType instanceType) {
    switch (instanceType) {
      case NOT_RECURRENT: return 0;
      case MASTER_RECURRENT: return 1;
      case SINGLE_INSTANCE_OF_RECURRENT: return 2;
      case EXCEPTION_OF_RECURRENT: return 3;
    }
    return 0;
  }

}
