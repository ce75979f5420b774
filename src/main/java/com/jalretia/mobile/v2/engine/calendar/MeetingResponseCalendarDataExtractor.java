/*
 * Builds the CalendarData for replying to a meeting from the item id, response code and optional
 * instance supplied through the factory. getCalendar resolves the item to a calendar item, either
 * directly or through the invite carried by a message. If no calendar item is found for that
 * invite, it creates one from it. It then takes the default invite, finds or creates the current
 * user's attendee entry, picks the recurrence id and maps the response code via getPartStat.
 */
package com.jalretia.mobile.v2.engine.calendar;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.commands.Optional;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.Message;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.NoSuchItemException;

public class MeetingResponseCalendarDataExtractor implements CalendarDataExtractor
{
  @Inject
  public MeetingResponseCalendarDataExtractor(@Assisted("userResponse") final int userResponse,
                                              @Assisted("calendarItemId") final int calendarItemId,
                                              @Assisted("instance") final Optional<Long> instance)
  {
    mUserResponse = userResponse;
    mCalendarItemId = calendarItemId;
    mInstance = instance;
  }

  @Override
  public CalendarData getCalendar(Mailbox mailbox, OperationContext operationContext)
  {
    Account currentAccount = mailbox.getAccount();
    Item item = mailbox.getItemById(operationContext, mCalendarItemId, (byte) -1);
    CalendarItem calendarItem = null;
    RecurrenceId recurId = null;
    // 11: appointment, 5: message
    if (item.getType() != 11)
    {
      if (item.getType() == 5)
      {
        Message message = item.toMessage();
        // Only the first calendar info of the message is used.
        Message.CalendarInfo calendarInfo = message.getCalendarItemInfoIterator().next();

        // The linked item is looked up only when the message says one was created. If it is gone,
        // the swallowed NoSuchItemException leaves calendarItem null, and the invite is added
        // below.
        if (calendarInfo.calItemCreated())
        {
          try
          {
            calendarItem = mailbox.getCalendarItemById(operationContext, calendarInfo.getCalendarItemId());
          }catch (NoSuchItemException e)
          {
            //calendarItem is null
          }
        }

        Invite invite = calendarInfo.getInvite();

        if (invite.hasRecurId())
        {
          recurId = invite.getRecurId();
        }

        if (calendarItem == null)
        {
          // 10: calendar folder
          int itemId = mailbox.addInvite(operationContext, invite, 10, null, false, false, false);
          calendarItem = mailbox.getCalendarItemById(operationContext, itemId);
        }
      }
      else
      {
        throw new RuntimeException();
      }
    }
    else
    {
      calendarItem = item.toCalendarItem();
    }

    Invite defaultInvite = calendarItem.getDefaultInviteOrNull();

    if (defaultInvite == null)
    {
      throw new RuntimeException();
    }

    Attendee attendee = defaultInvite.getMatchingAttendee(currentAccount);

    // When the account is not on the attendee list, a new attendee with NEEDS_ACTION status is
    // built from the account name and display name.
    if (attendee == null)
    {
      attendee = new Attendee(currentAccount.getName(), currentAccount.getDisplayName(), AttendeeInviteStatus.NEEDS_ACTION);
    }

    // An explicit instance overrides any recurrence id taken from a message invite. For an
    // appointment without an instance, recurId stays null.
    if (mInstance.hasValue())
    {
      recurId = new RecurrenceId(mInstance.getValue());
    }

    if (defaultInvite.hasOrganizer())
    {
      String organizerAddress = defaultInvite.getOrganizer().getAddress();
      // The sequence comes from the item looked up by id, which on the message path is the message
      // rather than the calendar item.
      return new CalendarData(currentAccount, organizerAddress, defaultInvite.getUid(), defaultInvite.getDescription(),
                              calendarItem.getId(), recurId, attendee.getName(), attendee.getAddress(), ROLE, getPartStat(mUserResponse), item.getModifiedSequence(), defaultInvite.getUtcDateCompleted());
    }
    else
    {
      throw new RuntimeException("Empty organizer");
    }
  }

  /**
   * Maps the response code to a two-letter status: 1 gives AC, 3 gives DE, and every other value,
   * such as 2 or 0, gives TE.
   */
  public String getPartStat(int userResponse)
  {
    String partStat = "TE";

    if (userResponse == 1)
    {
      partStat = "AC";
    }
    if (userResponse == 3)
    {
      partStat = "DE";
    }

    return partStat;
  }

  private final int mUserResponse;
  private final int mCalendarItemId;
  private final Optional<Long> mInstance;

  private static final String ROLE = "OPT";
}
