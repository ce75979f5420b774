/*
 * Applies a user's reply to a meeting invitation and reports the outcome. execute extracts the
 * calendar data, updates the participation status on the local calendar item at the clock's
 * current time, may delete the invite message, and forwards the status to the organizer when
 * provisioning resolves the organizer's address. A result event is encoded only when a request id
 * was given. ZxError becomes ServerError and PermissionDeniedException becomes
 * InvalidMeetingRequest, while a missing calendar is only logged.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ResultMeetingResponseEvent;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.calendar.CalendarData;
import com.jalretia.mobile.v2.engine.calendar.CalendarDataExtractor;
import com.jalretia.mobile.v2.engine.calendar.RemoteModifyPartStat;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.NoSuchCalendarException;
import org.openzal.zal.exceptions.NoSuchMessageException;
import org.openzal.zal.exceptions.PermissionDeniedException;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class MeetingResponseAction implements Action {

  private final CalendarDataExtractor mCalendarDataExtractor;
  private Provisioning mProvisioning;
  private final Mailbox mMailbox;
  private final OperationContext mOperationContext;
  private final Optional<String> mRequestId;
  /**
   * Supplies the time stamped on the status update; the shorter constructors use ActualClock.
   */
  private final Clock            mClock;

  public MeetingResponseAction(CalendarDataExtractor calendarDataExtractor,
                               Provisioning provisioning,
                               Mailbox mailbox, OperationContext operationContext) {
    // Without a request id the Optional is empty, so no result event is encoded in any path.
    this(calendarDataExtractor, provisioning, mailbox, operationContext, new Optional<String>());
  }

  public MeetingResponseAction(CalendarDataExtractor calendarDataExtractor,
                               Provisioning provisioning,
                               Mailbox mailbox, OperationContext operationContext, Optional<String> requestId) {
    this(calendarDataExtractor, provisioning, mailbox, operationContext, requestId, new ActualClock());
  }

  public MeetingResponseAction(CalendarDataExtractor calendarDataExtractor,
                               Provisioning provisioning,
                               Mailbox mailbox, OperationContext operationContext, Optional<String> requestId, Clock clock) {
    mCalendarDataExtractor = calendarDataExtractor;
    mProvisioning = provisioning;
    mMailbox = mailbox;
    mOperationContext = operationContext;
    mRequestId = requestId;
    mClock = clock;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception {
    try {
      final CalendarData calendarData = mCalendarDataExtractor.getCalendar(mMailbox, mOperationContext);
      final Account account = mMailbox.getAccount();
      int itemId = calendarData.getCalendarItemId();
      final CalendarItem calendarItem = mMailbox.getCalendarItemById(mOperationContext, itemId);

      final RecurrenceId recurrenceId = calendarData.getRecurrenceId();
      final String partStat = calendarData.getPartStat();
      calendarItem.updatePartStat(new PlainTextParser(),
              account,
              partStat,
              recurrenceId,
              mClock.now()
      );
      // The invite is deleted only when a request id is given and the account prefers deleting
      // invites on reply; a missing message is ignored so the reply still goes ahead.
      if (mRequestId.hasValue()) {
        if (account.isPrefDeleteInviteOnReply()) {
          try {
            final ItemId requestItemId = ItemId.fromString(mRequestId.getValue());
            final Message message = mMailbox.getMessageById(mOperationContext, requestItemId.getItemId());
            mMailbox.delete(mOperationContext, message.getId(), (byte) 5);
          } catch (NoSuchMessageException ignored) {
            // Message not found
          }
        }
      }
      // A null organizer account means the organizer is not resolvable through provisioning, so
      // only the local status is updated.
      final Account organizerAccount = mProvisioning.getAccountByName(calendarData.getOrganizerMail());
      if (organizerAccount != null) {
        RemoteModifyPartStat.call(account, organizerAccount, calendarData.getUuid(), recurrenceId, partStat);
      }
      if (mRequestId.hasValue()) {
        // The success event carries the request id and the calendar item id converted to a string.
        new ResultMeetingResponseEvent(new Optional<>(mRequestId.getValue()),
                                       ResultMeetingResponseEvent.MeetingStatus.Success,
                                       new Optional<>(String.valueOf(calendarData.getCalendarItemId()))
        ).encode(writer, encoder);
      }
    } catch (ZxError ignored) {
      // Unlike the other statuses, the ServerError event carries neither the request id nor an
      // item id.
      if (mRequestId.hasValue()) {
        new ResultMeetingResponseEvent(new Optional<>(), ResultMeetingResponseEvent.MeetingStatus.ServerError, new Optional<>())
                .encode(writer, encoder);
      }
    } catch (PermissionDeniedException ignored) {
      if (mRequestId.hasValue()) {
        new ResultMeetingResponseEvent(new Optional<>(mRequestId.getValue()), ResultMeetingResponseEvent.MeetingStatus.InvalidMeetingRequest, new Optional<>())
                .encode(writer, encoder);
      }
    } catch (NoSuchCalendarException ex) {
      // Only logged: no result event is encoded even when a request id is present.
      ZELog.mobile.warn("Calendar item not found: " + ex.getMessage());
    }
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName();
  }
}
