/*
 * Corrects the first event of a parsed calendar against the invite already stored in the mailbox
 * under the same UID. It returns the same Calendar instance it was given, modified in place.
 * getRelativeInvite supplies that invite or null, and fixIt uses it to settle the organizer, the
 * all-day dates and the sequence of cancelled events.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.calendar.CalendarEvent;
import com.jalretia.lib.log.ZELog;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.Invite;

public class ICalendarFixer {

  public ICalendarFixer(@NotNull Mailbox mailbox, @NotNull Calendar calendar) {
    mMailbox = mailbox;
    mCalendar = calendar;
  }

  /**
   * Only the first event is examined; a calendar without events is returned untouched.
   */
  @NotNull
  public Calendar fixIt() {
    if (mCalendar.hasEvents()) {
      CalendarEvent event = mCalendar.getEvents().get(0);
      Invite invite = getRelativeInvite(event.getUid());
      // With neither an organizer nor a stored invite, the account's display name, not an address,
      // becomes the organizer. When an invite exists and the event names this account as
      // organizer, the stored invite's organizer address replaces it.
      if(!event.hasOrganizer() && invite == null) {
          event.setOrganizer(mMailbox.getAccount().getDisplayName());
      } else if (invite != null && mMailbox.getAccount().addressMatchesAccount(event.getOrganizerAddress())) {
        final Attendee attendee = invite.getOrganizer();
        event.setOrganizer(attendee.getAddress());
        ZELog.mobile.info(mMailbox.getAccount(),
            "Organizer replaced with Zimbra information");
      }
      if (invite != null && invite.isAllDayEvent()) {
        // all day events take their dates from the stored invite
        if (event.getStartTime() != null) {
          event.setStartTime(invite.getStartTimeDate());
        }
        if (event.getEndTime() != null) {
          event.setEndTime(invite.getEndTimeDate());
        }
      }
      if (event.isCancelled() && event.hasSequence()) {
        // a cancelled event gets a higher sequence number
        event.incrementSequence();
      }
    }
    return mCalendar;
  }


  /**
   * Returns null both when no calendar item has this UID and when the item has no default invite.
   */
  private Invite getRelativeInvite(String uuid) {
    OperationContext operationContext = new OperationContext(mMailbox.getAccount());
    CalendarItem calendarItem = mMailbox.getCalendarItemByUid(operationContext, uuid);
    if (calendarItem == null) {
      return null;
    }
    return calendarItem.getDefaultInviteOrNull();
  }


  private Mailbox mMailbox;
  private Calendar mCalendar;
}
