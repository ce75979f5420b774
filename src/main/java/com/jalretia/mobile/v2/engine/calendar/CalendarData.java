/*
 * Immutable value object with the details needed to answer a meeting invitation. It holds the
 * account, the organizer, the event identity and description, the calendar item id and an optional
 * recurrence id. It also holds the replying attendee's name, address, role and participation
 * status, plus a sequence and a timestamp. Every field is final and set once by the constructor,
 * and the getters return them unchanged.
 */
package com.jalretia.mobile.v2.engine.calendar;

import org.openzal.zal.Account;
import org.openzal.zal.calendar.RecurrenceId;

public class CalendarData {

  /**
   * Stores each argument as given, with no null or range checks. In
   * MeetingResponseCalendarDataExtractor, role arrives as OPT, partStat as a two-letter code,
   * sequence as the looked-up item's modified sequence, and dtStamp as the invite's UTC completion
   * date.
   */
  public CalendarData( Account account, String organizerMail, String uuid, String description,
                       int calendarItemId, RecurrenceId recurrenceId, String cn,
                       String currentUserAddress, String role, String partStat, int sequence,
                       long dtStamp ) {
    mAccount = account;
    mOrganizerMail = organizerMail;
    mUuid = uuid;
    mDescription = description;
    mCalendarItemId = calendarItemId;
    mRecurrenceId = recurrenceId;
    mCn = cn;
    mCurrentUserAddress = currentUserAddress;
    mRole = role;
    mPartStat = partStat;
    mSequence = sequence;
    mDtStamp = dtStamp;
  }


  public Account getAccount() { return mAccount; }
  public String getOrganizerMail() { return mOrganizerMail; }
  public String getUuid() { return mUuid; }
  public String getDescription() { return mDescription; }
  public int getCalendarItemId() { return mCalendarItemId; }
  public RecurrenceId getRecurrenceId() { return mRecurrenceId; }
  public String getCn() { return mCn; }
  public String getCurrentUserAddress() { return mCurrentUserAddress; }
  public String getRole() { return mRole; }
  public String getPartStat() { return mPartStat; }
  public int getSequence() { return mSequence; }
  public long getDtStamp() { return mDtStamp; }

  private final Account mAccount;
  private final String mOrganizerMail;
  private final String mUuid;
  private final String mDescription;
  private final int mCalendarItemId;
  private final RecurrenceId mRecurrenceId;
  private final String mCn;
  private final String mCurrentUserAddress;
  private final String mRole;
  private final String mPartStat;
  private final int mSequence;
  private final long mDtStamp;
}
