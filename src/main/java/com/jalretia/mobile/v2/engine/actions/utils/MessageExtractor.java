/*
 * Builds the email record that mobile sync sends for a stored message. Header fields are read from
 * the MIME message through MimeMessageSyncHandler and decoded by HtmlMerger. The HTML and plain
 * bodies come from MimeTextExtractor, and attachments come from AttachmentExtractor. extractInfo
 * is the entry point; when the message carries calendar data it calls extractMeetingRequest, which
 * uses parseInvite, getInstanceType and convertTimezone to map the invite onto
 * MeetingRequestEventData. The three collaborators are set in the constructor and only read
 * afterwards, so an instance keeps no per-message state.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.ZEMobileUtils;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.MeetingRequestEventData;
import com.jalretia.mobile.v2.as.events.types.CalendarInstanceType;
import com.jalretia.mobile.v2.as.events.types.MailPriority;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.calendar.ICalTz;
import com.jalretia.mobile.v2.engine.html.HtmlMerger;
import com.jalretia.mobile.v2.engine.mime.MimeMessageSyncHandler;
import com.jalretia.mobile.v2.engine.mime.MimeTextExtractor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.MessagingException;

import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Flag;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;

public class MessageExtractor
{

  private final HtmlMerger                  mHtmlMerger;
  private final MimeTextExtractor           mMimeTextExtractor;
  private final AttachmentExtractor         mAttachmentExtractor;

  /**
   * Guice supplies the three collaborators, and every extraction made by this instance reuses
   * them.
   */
  @Inject
  public MessageExtractor(
    HtmlMerger htmlMerger,
    MimeTextExtractor mimeTextExtractor,
    AttachmentExtractor attachmentExtractor)
  {
    mHtmlMerger = htmlMerger;
    mMimeTextExtractor = mimeTextExtractor;
    mAttachmentExtractor = attachmentExtractor;
  }

  /**
   * Joins an address array into one comma-separated string, with each entry stripped of CR and LF
   * and passed through header decoding. A null array yields an empty string, and no comma follows
   * the last entry, so two addresses give "a,b" and a single one gives just "a".
   */
  private String addressToString(Address[] addrArray) {
    if (addrArray == null) {
      return "";
    } else {
      String addr = "";
      for (int n = 0; n < addrArray.length; n++) {
        // Removes every CR and LF character so that a folded header value cannot split the joined
        // list across lines.
        String mail = addrArray[n].toString().replaceAll("\n|\r", "");
        addr += mHtmlMerger.decodeHeaderText(mail);
        if (n != addrArray.length-1) {
          addr +=  ",";
        }
      }
      return addr;
    }
  }

  /**
   * Reads one message into an EmailEventData. The read flag is the inverse of isUnread, and the
   * body is exposed through a ContentProvider that asks the message for its size and stream only
   * when called. Messages reached through a mountpoint get an empty meeting request without any
   * calendar lookup. IO and messaging errors raised while reading the MIME message propagate to
   * the caller.
   */
  public EmailEventData extractInfo(
    Mailbox mailbox,
    OperationContext operationContext,
    final Message message,
    ItemId id)
    throws IOException, MessagingException
  {
    MimeMessageSyncHandler mimeMessageSyncHandler = new MimeMessageSyncHandler(message.getMimeMessage());
    String to = addressToString(mimeMessageSyncHandler.getRecipients(javax.mail.Message.RecipientType.TO));
    String cc =  addressToString(mimeMessageSyncHandler.getRecipients(javax.mail.Message.RecipientType.CC));
    String from    = mHtmlMerger.decodeHeaderText(message.getSender());
    String replyTo = addressToString(mimeMessageSyncHandler.getReplyTo());
    String subject = mHtmlMerger.decodeHeaderText(mimeMessageSyncHandler.getSubject());
    // When the MIME message has no received date, the message's stored date is used instead, taken
    // as milliseconds by the Date constructor.
    Date date         = mimeMessageSyncHandler.getReceivedDate();
    if (date == null) {
      date = new Date(message.getDate());
    }
    int  conversationId    = message.getConversationId();
    MailPriority  importance  = MailPriority.NORMAL;
    // Low priority is tested first, so a message with both the low and high bits set is reported
    // as LOW. With neither bit set, the importance stays NORMAL.
    if ((message.getFlagBitmask() & Flag.BITMASK_LOW_PRIORITY) != 0) {
      importance = MailPriority.LOW;
    } else if ((message.getFlagBitmask() & Flag.BITMASK_HIGH_PRIORITY) != 0) {
      importance = MailPriority.HIGH;
    }
    boolean flag           = message.isFlagged();

    MimeTextExtractor.MimeText result = mMimeTextExtractor.extract(mimeMessageSyncHandler);

    // The message content is not copied here; each getContent call asks the message for its
    // content stream again, and getContentSize reports the message size.
    ContentProvider body = new ContentProvider() {
      @Override
      public long getContentSize()
      {
        return message.getSize();
      }

      @Override
      public InputStream getContent()
      {
        return message.getContentStream();
      }
    };

    List<AttachmentEventData> attachmentDataList = mAttachmentExtractor.extractInfo(id, message);
    Optional<MeetingRequestEventData> meetingRequestData;
    // Items reached through a mountpoint always get an empty meeting request; only items in the
    // given mailbox are checked for calendar data.
    if(id.hasMountpoint())
    {
      meetingRequestData = new Optional<MeetingRequestEventData>();
    } else {
      meetingRequestData = extractMeetingRequest(mailbox, operationContext, message);
    }

    // A null tag array becomes an empty list, so the event data never receives null for tags;
    // otherwise the list is a fixed-size view over the array.
    final String[] tags = message.getTags();
    List<String> tagList;
    if (tags != null) {
      tagList = Arrays.asList(tags);
    } else {
      tagList = Collections.emptyList();
    }

    return new EmailEventData(to,
                              from,
                              cc,
                              subject,
                              result.htmlText,
                              result.plainText,
                              replyTo,
                              !message.isUnread(),
                              body,
                              date,
                              importance,
                              flag,
                              conversationId,
                              tagList,
                              attachmentDataList,
                              meetingRequestData);
  }

  /**
   * Returns the meeting request to show for a message, or an empty Optional when the user has
   * nothing to act on. Trashed messages and messages without calendar item info give an empty
   * result. Only the first calendar info entry is used. If no calendar item was created, the
   * invite is parsed as is. Otherwise the result is empty when the item is gone, when the mailbox
   * account is the organizer, or when the user's attendee entry shows a status other than
   * NEEDS_ACTION.
   */
  @VisibleForTesting
  public Optional<MeetingRequestEventData> extractMeetingRequest(
    Mailbox mailbox,
    OperationContext operationContext,
    final Message message)
  {
    // This is true only when the message is not trashed, reports calendar item infos, and its
    // iterator yields at least one entry. A fresh iterator is requested below to take that first
    // entry.
    boolean hasCalendarInfo = !(message.inTrash() || !message.hasCalendarItemInfos() || !message
      .getCalendarItemInfoIterator().hasNext());
    if (hasCalendarInfo) {
      Message.CalendarInfo calendarInfo = message.getCalendarItemInfoIterator().next();
      Invite invite = calendarInfo.getInvite();

      if (!calendarInfo.calItemCreated()) {
        return new Optional<MeetingRequestEventData>(parseInvite(invite));
      } else {
        try {
          int calItemId = calendarInfo.getCalendarItemId();
          // Make sure the calendar item still exists
          mailbox.getCalendarItemById(operationContext, calItemId);
        } catch (NoSuchItemException nc) {
          // A calendar item that no longer exists makes the invite stale, so no meeting request is
          // returned.
          return new Optional<MeetingRequestEventData>();
        }

        //if it's me who sent the invitation, there's no need to display any buttons or status information
        if (invite.hasOrganizer()
          && mailbox.getAccount().addressMatchesAccount(invite.getOrganizer().getAddress())) {
          return new Optional<MeetingRequestEventData>();
        }

        boolean hasAlreadyResponded = false;
        // A global status of APPOINTMENT_NEED_ACTION keeps the flag false. Otherwise the attendee
        // matching the operation context's account decides, and a ZimbraException during that
        // lookup leaves the flag false.
        if (invite.getStatus().equals(GlobalInviteStatus.APPOINTMENT_NEED_ACTION)) {
          hasAlreadyResponded = false;
        } else {
          try {
            Attendee myself = invite.getMatchingAttendee(operationContext.getAccount());
            if (myself != null) {
              hasAlreadyResponded =
                !myself.getStatus().equals(AttendeeInviteStatus.NEEDS_ACTION);
            }
          } catch (ZimbraException e) {
          }
        }

        // The attendee matching the mailbox's own account is checked last, so when one is found,
        // its status replaces whatever the previous block decided.
        Attendee myself = invite.getMatchingAttendee(mailbox.getAccount());
        if (myself != null) {
            hasAlreadyResponded = !myself.getStatus().equals(AttendeeInviteStatus.NEEDS_ACTION);
        }

        if (hasAlreadyResponded) {
          return new Optional<MeetingRequestEventData>();
        } else {
          return new Optional<MeetingRequestEventData>(parseInvite(invite));
        }
      }
    }

    return new Optional<MeetingRequestEventData>();
  }

  /**
   * True when the invite's own status for this account is NEEDS_ACTION. A ZimbraException from the
   * lookup propagates out of parseInvite.
   */
  private boolean isResponseRequested(Invite invite) throws ZimbraException
  {
    return invite.getMyOwnInviteStatus().equals(AttendeeInviteStatus.NEEDS_ACTION);
  }

  /**
   * Maps an invite onto MeetingRequestEventData. Start, end, reminder, recurrence id and organizer
   * become empty Optionals when the invite lacks them. Without an explicit sensitivity, an invite
   * with other attendees is PUBLIC and one without is PERSONAL. The method is Cancel or Reply when
   * the invite says so and Request in every other case. The type is always Initial, and the
   * attendee list passed on is always empty.
   */
  @Nullable
  private MeetingRequestEventData parseInvite(Invite invite)
  {
    MeetingRequestEventData.Type type = MeetingRequestEventData.Type.Initial;

    Optional<Date> startTime;
    if (invite.hasStartTime()) {
      startTime = new Optional<Date>( (invite.getStartTimeDate()) );
    } else {
      startTime =  new Optional<Date>();
    }
    Optional<Date> endDate;
    if (invite.hasEndDate()) {
      endDate = new Optional<Date>( invite.getEndTimeDate() );
    } else {
      endDate =  new Optional<Date>();
    }
    Optional<Integer> reminder;
    if (invite.hasAlarm()) {
      reminder = new Optional<Integer>( invite.getAlarmMinutesBeforeStart() );
    } else {
      reminder =  new Optional<Integer>();
    }

    Sensitivity sensitivity;
    if (invite.hasSensitivity()) {
      sensitivity = invite.getSensitivity();
    } else {
      sensitivity = invite.hasOtherAttendees() ? Sensitivity.PUBLIC : Sensitivity.PERSONAL;
    }

    MeetingRequestEventData.Method method;
    if (invite.methodIsCancel()) {
      method =  MeetingRequestEventData.Method.Cancel;
    } else if (invite.methodIsReply()) {
      method = MeetingRequestEventData.Method.Reply;
    } else {
      method = MeetingRequestEventData.Method.Request;
    }

    Optional<Date> recurrenceId = new Optional<Date>();
    if (invite.hasRecurId()) {
      // The recurrence id is taken as the exception's UTC start time, in milliseconds.
      recurrenceId = new Optional<Date>( new Date( invite.getRecurId().getExceptionStartTimeUtc() ) );
    }

    Optional<AddAttendeeEventData> organizer;
    Attendee calendarOrganizer = invite.getOrganizer();
    if (calendarOrganizer == null) {
      organizer = new Optional<AddAttendeeEventData>();
    } else {
      organizer = new Optional<AddAttendeeEventData>(
          new AddAttendeeEventData(calendarOrganizer.getAddress(),
                                   calendarOrganizer.getName(),
                                   new Optional<AttendeeInviteStatus>(calendarOrganizer.getStatus()) ,
                                   new Optional<>( calendarOrganizer.getType()) )
      );
    }

    // The last-modified value is wrapped as a Date, and the timezone is converted to its
    // ActiveSync form through convertTimezone.
    return new MeetingRequestEventData(invite.isAllDayEvent(),
                                       startTime,
                                       new Date(invite.getUtcLastModify()),
                                       endDate,
                                       getInstanceType(invite),
                                       invite.getLocation(),
                                       organizer,
                                       recurrenceId,
                                       reminder,
                                       sensitivity,
                                       convertTimezone(invite.getTimezone().getTimeZone()),
                                       isResponseRequested(invite),
                                       Collections.emptyList(),
                                       invite.getFreeBusy(),
                                       ZEMobileUtils.createGlobalObjId(invite),
                                       true,
                                       method,
                                       true,
                                       type);
  }

  /**
   * Without a recurrence id the invite is a single appointment. With one, a non-recurring invite
   * is an exception of a recurring series. A recurring invite is a single instance when its
   * recurrence id has a positive UTC start time and the master otherwise, so a start time of 0
   * selects MASTER_RECURRENT.
   */
  private CalendarInstanceType getInstanceType(Invite invite) {
    if(invite.hasRecurId())
    {
      if(invite.isRecurrence())
      {
        RecurrenceId recurenceId = invite.getRecurId();
        if(recurenceId != null && recurenceId.getExceptionStartTimeUtc() > 0)
        {
          return CalendarInstanceType.SINGLE_INSTANCE_OF_RECURRENT;
        }
        else
        {
          return CalendarInstanceType.MASTER_RECURRENT;
        }
      }
      else
      {
        return CalendarInstanceType.EXCEPTION_OF_RECURRENT;
      }
    }
    else
    {
      return CalendarInstanceType.SINGLE_APPOINTMENT;
    }
  }

  /**
   * Wraps the Java TimeZone as an iCalendar timezone and renders it in ActiveSync form through
   * ICalTz.
   */
  private String convertTimezone(TimeZone timeZone) {
    ICalendarTimezone timezone = new ICalendarTimezone(timeZone);
    return new ICalTz(timezone).toActiveSync();
  }
}
