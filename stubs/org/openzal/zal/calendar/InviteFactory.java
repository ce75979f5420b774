// Stand-in for the host mail server's API (org.openzal.zal): collects the fields of an appointment or task and builds its Invite for a mailbox.
package org.openzal.zal.calendar;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Mailbox;

public class InviteFactory
{
  private String             mUid;
  private int                mSequence;
  private String             mSubject = "";
  private String             mLocation = "";
  private String             mDescription = "";
  private String             mDescriptionHtml = "";
  private Attendee           mOrganizer;
  private List<Attendee>     mAttendees = new ArrayList<Attendee>();
  private Long               mUtcStart;
  private Long               mUtcEnd;
  private boolean            mAllDay;
  private MapTimeZone        mTimezoneMap;
  private ICalendarTimezone  mTimezone;
  private GlobalInviteStatus mStatus;
  private FreeBusyStatus     mFreeBusy = FreeBusyStatus.Busy;
  private Sensitivity        mSensitivity = Sensitivity.PUBLIC;
  private Priority           mPriority = Priority.MEDIUM;
  private Integer            mAlarmMinutes;
  private Long               mReminderTime;
  private RecurrenceRule     mRecurrenceRule;
  private RecurrenceId       mRecurId;
  private Long               mUtcLastModify;
  private long               mUtcTaskCompleted;
  private int                mPercentComplete;
  private String             mPartStat;
  private boolean            mCancel;

  public InviteFactory()
  {
  }

  public void setUid(String uid) { mUid = uid; }
  public void setSequence(int sequence) { mSequence = sequence; }
  public void setSubject(String subject) { mSubject = subject == null ? "" : subject; }
  public void setLocation(String location) { mLocation = location == null ? "" : location; }

  public void setDescription(String description, String descriptionHtml)
  {
    mDescription = description == null ? "" : description;
    mDescriptionHtml = descriptionHtml == null ? "" : descriptionHtml;
  }

  public void setOrganizer(String address, @Nullable String name)
  {
    mOrganizer = new Attendee(address, name, AttendeeInviteStatus.ACCEPTED, AttendeeType.Required);
  }

  public void setAttendeeList(@NotNull List<Attendee> attendees)
  {
    mAttendees = new ArrayList<Attendee>(attendees);
  }

  public void setUtcDateStart(long utcTime) { mUtcStart = utcTime; }
  public void setUtcDateEnd(long utcTime) { mUtcEnd = utcTime; }
  public void setAllDayEvent(boolean allDay) { mAllDay = allDay; }
  public void setTimezoneMap(MapTimeZone timezoneMap) { mTimezoneMap = timezoneMap; }
  public void setTimezone(ICalendarTimezone timezone) { mTimezone = timezone; }
  public void setStatus(GlobalInviteStatus status) { mStatus = status; }
  public void setFreeBusyStatus(FreeBusyStatus freeBusy) { mFreeBusy = freeBusy; }
  public void setSensitivity(Sensitivity sensitivity) { mSensitivity = sensitivity; }
  public void setPriority(Priority priority) { mPriority = priority; }

  /** Alarm so many minutes before the start. */
  public void setAlarm(int minutesBeforeStart) { mAlarmMinutes = minutesBeforeStart; }

  /** Alarm at an absolute UTC time (tasks). */
  public void setReminderTime(long utcTime) { mReminderTime = utcTime; }

  public void setRecurrenceRule(RecurrenceRule rule) { mRecurrenceRule = rule; }
  public void setExceptionStartTime(long utcTime) { mRecurId = new RecurrenceId(utcTime); }
  public void setUtcLastModifyTime(long utcTime) { mUtcLastModify = utcTime; }
  public void setUtcTaskCompletedTime(long utcTime) { mUtcTaskCompleted = utcTime; }
  public void setTaskPercentageCompleted(int percent) { mPercentComplete = percent; }
  public void setPartStat(String partStat) { mPartStat = partStat; }
  public void setTypeCancel() { mCancel = true; }

  @NotNull
  public Invite createAppointment(@NotNull Mailbox mailbox)
  {
    return create(mailbox, false);
  }

  @NotNull
  public Invite createTask(@NotNull Mailbox mailbox)
  {
    return create(mailbox, true);
  }

  private Invite create(Mailbox mailbox, boolean task)
  {
    Invite invite = new Invite();
    invite.mTask = task;
    invite.mMethod = mCancel ? Invite.METHOD_CANCEL : Invite.METHOD_REQUEST;
    invite.mUid = mUid != null ? mUid : java.util.UUID.randomUUID().toString();
    invite.mSequence = mSequence;
    invite.mSubject = mSubject;
    invite.mLocation = mLocation;
    invite.mDescription = mDescription;
    invite.mDescriptionHtml = mDescriptionHtml;
    invite.mOrganizer = mOrganizer;
    invite.mAttendees = new ArrayList<Attendee>(mAttendees);
    invite.mUtcStart = mUtcStart;
    invite.mUtcEnd = mUtcEnd;
    invite.mAllDay = mAllDay;
    if (mTimezone != null)
    {
      invite.mTimezone = mTimezone;
    }
    else if (mTimezoneMap != null)
    {
      invite.mTimezone = mTimezoneMap.getLocalTimeZone();
    }
    if (mStatus != null)
    {
      invite.mStatus = mStatus;
    }
    else
    {
      invite.mStatus = task ? GlobalInviteStatus.APPOINTMENT_NEED_ACTION : GlobalInviteStatus.APPOINTMENT_CONFIRMED;
    }
    if (mCancel)
    {
      invite.mStatus = GlobalInviteStatus.APPOINTMENT_CANCELLED;
    }
    invite.mFreeBusy = mFreeBusy == null ? FreeBusyStatus.Busy : mFreeBusy;
    invite.mSensitivity = mSensitivity;
    invite.mPriority = mPriority == null ? Priority.MEDIUM : mPriority;
    invite.mAlarmMinutes = mAlarmMinutes;
    invite.mReminderTime = mReminderTime;
    invite.mRecurrenceRule = mRecurrenceRule;
    invite.mRecurId = mRecurId;
    invite.mUtcLastModify = mUtcLastModify != null ? mUtcLastModify : System.currentTimeMillis();
    invite.mUtcDateCompleted = mUtcTaskCompleted;
    invite.mPercentComplete = mPercentComplete;
    invite.mPartStat = mPartStat;
    invite.setOwner(mailbox.getAccount(), 0, new ArrayList<String>());
    return invite;
  }
}
