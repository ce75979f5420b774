/*
 * Builds the CalendarData for an outgoing calendar reply by combining the parsed calendar with the
 * sender's stored copy of the item. Only a REPLY method is handled, and only the first event is
 * read; any other method throws. The replying attendee, organizer address and sequence are each
 * taken from the reply when present. Otherwise they come from the account, the item's default
 * invite, or the mail recipient.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.calendar.CalendarEvent;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.Invite;

public class SendMailCalendarDataExtractor implements CalendarDataExtractor
{

  /**
   * Fixed role written into every CalendarData this class builds.
   */
  private     static final String ROLE      = "OPT";

  private     Calendar            mCalendar;
  /**
   * Organizer address used when the stored invite has no organizer.
   */
  private final String            mMailRecipient;

  @Inject
  public SendMailCalendarDataExtractor(@Assisted @NotNull Calendar calendar, @Assisted String mailRecipient)
  {
    mCalendar = calendar;
    mMailRecipient = mailRecipient;
  }


  @Override
  public CalendarData getCalendar(Mailbox mailbox, OperationContext operationContext)
  {
    String method = mCalendar.getMethod();
    // Only the first event is used; an empty event list makes get(0) throw.
    CalendarEvent event = mCalendar.getEvents().get(0);
    Account account = mailbox.getAccount();
    if (method != null && method.equalsIgnoreCase("REPLY")) {
      Attendee myself = null;
      if(event.hasAttendees()) {
        myself = event.getMatchingAttendee(account.getAllAddresses());

        // When no attendee matches any of the account's addresses but the reply lists exactly one,
        // that one is taken as the sender. Its status is kept, while the address and name come
        // from the account. With two or more unmatched attendees, myself stays null and the method
        // throws.
        if (myself == null) {
          List<Attendee> attendees = event.getAttendees();
          if (attendees.size() == 1){
            Attendee attendee = attendees.get(0);
            myself = new Attendee(account.getName(), account.getDisplayName(), attendee.getStatus());
          }
        }
      }


      if (myself == null) {
        throw new RuntimeException("Cannot find attendee response.");
      }
      String currentUserAddress = myself.getAddress();
      String partStat = myself.getStatus().getRawStatus();
      // An empty attendee name leaves cn null rather than an empty string.
      String cn = null;
      if (!myself.getName().isEmpty()) {
        cn = myself.getName();
      }


      CalendarItem calItem = mailbox.getCalendarItemByUid(operationContext, event.getUid());
      Invite originalInvite = calItem.getDefaultInviteOrNull();
      if(originalInvite == null)
        throw new RuntimeException("Cannot find invite.");

      String organizerAddress;
      if (originalInvite.hasOrganizer())
      {
        organizerAddress = originalInvite.getOrganizer().getAddress();

      } else {
        organizerAddress = mMailRecipient;
      }

      // The reply's own sequence wins; without one, the stored invite's sequence is used.
      int sequence;
      if(event.hasSequence())
        sequence = event.getSequence();
      else
        sequence = originalInvite.getSequence();

      return new CalendarData(account, organizerAddress, event.getUid(), event.getDescription(),
                              calItem.getId(),  event.getRecurrenceId(), cn, currentUserAddress,
                              ROLE, partStat, sequence, event.getUtcLastModify());
    } else {
      throw new RuntimeException();
    }
  }
}
