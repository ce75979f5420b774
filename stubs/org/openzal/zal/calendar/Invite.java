// Stand-in for the host mail server's API (org.openzal.zal): one invite (VEVENT or VTODO) of a calendar item: the series, an exception or a cancelled instance.
package org.openzal.zal.calendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.Account;

public class Invite
{
  public static final int TYPE_EXCEPTION    = 1;
  public static final int TYPE_CANCELLATION = 2;

  static final String METHOD_REQUEST = "REQUEST";
  static final String METHOD_CANCEL  = "CANCEL";
  static final String METHOD_REPLY   = "REPLY";

  boolean              mTask;
  String               mMethod = METHOD_REQUEST;
  String               mUid;
  int                  mSequence;
  String               mSubject = "";
  String               mLocation = "";
  String               mDescription = "";
  String               mDescriptionHtml = "";
  Attendee             mOrganizer;
  List<Attendee>       mAttendees = new ArrayList<Attendee>();
  Long                 mUtcStart;
  Long                 mUtcEnd;
  boolean              mAllDay;
  ICalendarTimezone    mTimezone;
  GlobalInviteStatus   mStatus = GlobalInviteStatus.APPOINTMENT_CONFIRMED;
  FreeBusyStatus       mFreeBusy = FreeBusyStatus.Busy;
  Sensitivity          mSensitivity;
  Priority             mPriority = Priority.MEDIUM;
  Integer              mAlarmMinutes;
  Long                 mReminderTime;
  RecurrenceRule       mRecurrenceRule;
  RecurrenceId         mRecurId;
  long                 mUtcLastModify = System.currentTimeMillis();
  long                 mUtcDateCompleted;
  int                  mPercentComplete;
  String               mPartStat;
  boolean              mHasAttachment;

  // not stored: where the invite lives
  private Account      mAccount;
  private int          mMailItemId;
  private List<String> mTags = Collections.emptyList();
  private List<Invite> mSeries = Collections.emptyList();

  Invite()
  {
  }

  /** The account whose calendar holds this invite (owner), the calendar item and its tags; set by the host. */
  public void setOwner(@Nullable Account account, int mailItemId, @NotNull List<String> tags)
  {
    mAccount = account;
    mMailItemId = mailItemId;
    mTags = tags;
  }

  /** All invites of the same calendar item, the default one first; set by the host. */
  public void setSeries(@NotNull List<Invite> series)
  {
    mSeries = series;
  }

  public boolean isTask()
  {
    return mTask;
  }

  public int getMailItemId()
  {
    return mMailItemId;
  }

  @NotNull
  public List<String> getTags()
  {
    return mTags;
  }

  public String getUid()
  {
    return mUid;
  }

  public int getSequence()
  {
    return mSequence;
  }

  public void setSequence(int sequence)
  {
    mSequence = sequence;
  }

  public String getSubject()
  {
    return mSubject;
  }

  public String getLocation()
  {
    return mLocation;
  }

  public String getDescription()
  {
    return mDescription;
  }

  public String getDescriptionHtml()
  {
    return mDescriptionHtml;
  }

  public boolean hasOrganizer()
  {
    return mOrganizer != null;
  }

  @Nullable
  public Attendee getOrganizer()
  {
    return mOrganizer;
  }

  @NotNull
  public List<Attendee> getAttendees()
  {
    return mAttendees;
  }

  /** True when some attendee is not the organizer. */
  public boolean hasOtherAttendees()
  {
    for (Attendee attendee : mAttendees)
    {
      if (mOrganizer == null || !mOrganizer.hasAddress(attendee.getAddress()))
      {
        return true;
      }
    }
    return false;
  }

  public void addAttendee(@NotNull Map<String, Object> attendee)
  {
    mAttendees.add(Attendee.fromMap(attendee));
  }

  /** An alarm as stored: "rel" minutes before the start, or "abs" UTC millis. */
  public void addAlarm(@NotNull Map<String, Object> alarm)
  {
    String relative = Attendee.asString(alarm.get("rel"));
    String absolute = Attendee.asString(alarm.get("abs"));
    if (relative != null)
    {
      mAlarmMinutes = Integer.parseInt(relative);
    }
    if (absolute != null)
    {
      mReminderTime = Long.parseLong(absolute);
    }
  }

  @Nullable
  public Attendee getMatchingAttendee(@NotNull Account account)
  {
    for (Attendee attendee : mAttendees)
    {
      if (attendee.getAddress() != null && account.addressMatchesAccount(attendee.getAddress()))
      {
        return attendee;
      }
    }
    return null;
  }

  /** True when the owner of the calendar is the organizer (or the invite has none). */
  public boolean createdByOrganizer()
  {
    if (mOrganizer == null || mAccount == null || mOrganizer.getAddress() == null)
    {
      return true;
    }
    return mAccount.addressMatchesAccount(mOrganizer.getAddress());
  }

  @NotNull
  public AttendeeInviteStatus getMyOwnInviteStatus()
  {
    if (mAccount != null)
    {
      Attendee me = getMatchingAttendee(mAccount);
      if (me != null)
      {
        return me.getStatus();
      }
    }
    AttendeeInviteStatus status = AttendeeInviteStatus.fromRaw(mPartStat);
    if (status != null)
    {
      return status;
    }
    return createdByOrganizer() ? AttendeeInviteStatus.ACCEPTED : AttendeeInviteStatus.NEEDS_ACTION;
  }

  /** The owner's participation status as its short code (AC, DE, TE, NE, ...). */
  public String getPartStat()
  {
    return mPartStat != null ? mPartStat : getMyOwnInviteStatus().getRawStatus();
  }

  public void setPartStat(@NotNull Account account, @NotNull AttendeeInviteStatus status, long utcTime)
  {
    Attendee attendee = getMatchingAttendee(account);
    if (attendee != null)
    {
      attendee.setStatus(status);
    }
    if (mAccount == null || account.getId().equals(mAccount.getId()))
    {
      mPartStat = status.getRawStatus();
    }
    mUtcLastModify = utcTime;
  }

  public boolean hasStartTime()
  {
    return mUtcStart != null;
  }

  public long getUtcStartTime()
  {
    return mUtcStart == null ? 0L : mUtcStart;
  }

  public Date getStartTimeDate()
  {
    return mUtcStart == null ? null : new Date(mUtcStart);
  }

  public boolean hasEndDate()
  {
    return mUtcEnd != null;
  }

  public long getUtcEndTime()
  {
    return mUtcEnd == null ? 0L : mUtcEnd;
  }

  public Date getEndTimeDate()
  {
    return mUtcEnd == null ? null : new Date(mUtcEnd);
  }

  public boolean hasEffectiveEndDate()
  {
    return mUtcEnd != null;
  }

  public long getUtcEffectiveEndDate()
  {
    return getUtcEndTime();
  }

  /** The end as local wall time of the invite's zone, written as if it were UTC. */
  public long getEffectiveEndTime()
  {
    long end = getUtcEndTime();
    return end + getTimezone().getOffset(end);
  }

  public boolean isAllDayEvent()
  {
    return mAllDay;
  }

  @NotNull
  public ICalendarTimezone getTimezone()
  {
    if (mTimezone == null)
    {
      mTimezone = ICalendarTimezone.getUTC();
    }
    return mTimezone;
  }

  @NotNull
  public GlobalInviteStatus getStatus()
  {
    return mStatus;
  }

  @NotNull
  public FreeBusyStatus getFreeBusy()
  {
    return mFreeBusy;
  }

  public boolean hasSensitivity()
  {
    return mSensitivity != null;
  }

  public Sensitivity getSensitivity()
  {
    return mSensitivity;
  }

  public boolean isPublic()
  {
    return mSensitivity == null || mSensitivity.isPublic();
  }

  @NotNull
  public Priority getPriority()
  {
    return mPriority;
  }

  public boolean hasAlarm()
  {
    return mAlarmMinutes != null || mReminderTime != null;
  }

  public int getAlarmMinutesBeforeStart()
  {
    if (mAlarmMinutes != null)
    {
      return mAlarmMinutes;
    }
    if (mReminderTime != null && mUtcStart != null)
    {
      return (int) ((mUtcStart - mReminderTime) / 60000L);
    }
    return 0;
  }

  public long getUTCAlarmAbsoluteTime()
  {
    if (mReminderTime != null)
    {
      return mReminderTime;
    }
    return getUtcStartTime() - getAlarmMinutesBeforeStart() * 60000L;
  }

  public long getUtcLastModify()
  {
    return mUtcLastModify;
  }

  public long getUtcDateCompleted()
  {
    return mUtcDateCompleted;
  }

  public int getTaskPercentComplete()
  {
    return mPercentComplete;
  }

  public boolean isCompleted()
  {
    return mStatus == GlobalInviteStatus.TASK_COMPLETED || mPercentComplete >= 100;
  }

  public boolean hasAttachment()
  {
    return mHasAttachment;
  }

  public boolean isRecurrence()
  {
    return mRecurrenceRule != null;
  }

  public boolean isRecurrent()
  {
    return mRecurrenceRule != null;
  }

  @Nullable
  public RecurrenceRule getRecurrenceRule()
  {
    return mRecurrenceRule;
  }

  public boolean hasRecurId()
  {
    return mRecurId != null;
  }

  @Nullable
  public RecurrenceId getRecurId()
  {
    return mRecurId;
  }

  public boolean methodIsCancel()
  {
    return METHOD_CANCEL.equals(mMethod);
  }

  public boolean methodIsReply()
  {
    return METHOD_REPLY.equals(mMethod);
  }

  /** Exceptions (TYPE_EXCEPTION) or cancelled instances (TYPE_CANCELLATION) of the series this invite belongs to. */
  @NotNull
  public List<Invite> getRecurrencesInvitees(int type)
  {
    List<Invite> result = new ArrayList<Invite>();
    for (Invite invite : mSeries)
    {
      if (invite == this || !invite.hasRecurId())
      {
        continue;
      }
      boolean cancelled = invite.methodIsCancel() || invite.mStatus == GlobalInviteStatus.APPOINTMENT_CANCELLED;
      if ((type == TYPE_CANCELLATION) == cancelled)
      {
        result.add(invite);
      }
    }
    return result;
  }

  @NotNull
  public List<Long> getStartTimeUtcOfDeletedInstances()
  {
    List<Long> result = new ArrayList<Long>();
    for (Invite invite : getRecurrencesInvitees(TYPE_CANCELLATION))
    {
      result.add(invite.getRecurId().getExceptionStartTimeUtc());
    }
    return result;
  }

  /**
   * The invites of an iCalendar text (VEVENTs and VTODOs, e.g. the text/calendar part of an invitation
   * message), owned by the given account; host use.
   */
  @NotNull
  public static List<Invite> fromICalendar(@NotNull String ics, @Nullable Account owner)
  {
    List<Invite> invites = new ArrayList<Invite>();
    String rule = null;
    for (String line : ics.replace("\r\n ", "").replace("\n ", "").replace("\r\n\t", "").split("\r?\n"))
    {
      if (line.toUpperCase().startsWith("RRULE:") && rule == null)
      {
        rule = line.substring(6).trim();
      }
    }
    for (biweekly.ICalendar calendar : biweekly.Biweekly.parse(ics).all())
    {
      String method = calendar.getMethod() == null ? METHOD_REQUEST : calendar.getMethod().getValue().toUpperCase();
      for (biweekly.component.VEvent event : calendar.getEvents())
      {
        Invite invite = fromICal(false, method, event.getUid(), event.getSequence(), event.getSummary(), event.getLocation(),
          event.getDescription(), event.getOrganizer(), event.getAttendees(), event.getDateStart(), event.getDateEnd(),
          event.getStatus(), event.getClassification(), event.getPriority(), event.getRecurrenceId(), rule, owner);
        invite.mFreeBusy = event.getTransparency() != null && "TRANSPARENT".equalsIgnoreCase(event.getTransparency().getValue())
          ? FreeBusyStatus.Free : FreeBusyStatus.Busy;
        invites.add(invite);
      }
      for (biweekly.component.VTodo todo : calendar.getTodos())
      {
        Invite invite = fromICal(true, method, todo.getUid(), todo.getSequence(), todo.getSummary(), todo.getLocation(),
          todo.getDescription(), todo.getOrganizer(), todo.getAttendees(), todo.getDateStart(), todo.getDateDue(),
          todo.getStatus(), todo.getClassification(), todo.getPriority(), todo.getRecurrenceId(), rule, owner);
        if (todo.getPercentComplete() != null && todo.getPercentComplete().getValue() != null)
        {
          invite.mPercentComplete = todo.getPercentComplete().getValue();
        }
        if (todo.getCompleted() != null && todo.getCompleted().getValue() != null)
        {
          invite.mUtcDateCompleted = todo.getCompleted().getValue().getTime();
        }
        invites.add(invite);
      }
    }
    for (Invite invite : invites)
    {
      invite.setSeries(invites);
    }
    return invites;
  }

  private static Invite fromICal(
    boolean task, String method,
    biweekly.property.Uid uid, biweekly.property.Sequence sequence, biweekly.property.Summary summary,
    biweekly.property.Location location, biweekly.property.Description description,
    biweekly.property.Organizer organizer, List<biweekly.property.Attendee> attendees,
    biweekly.property.DateOrDateTimeProperty start, biweekly.property.DateOrDateTimeProperty end,
    biweekly.property.Status status, biweekly.property.Classification classification,
    biweekly.property.Priority priority, biweekly.property.RecurrenceId recurrenceId,
    String rule, Account owner
  )
  {
    Invite invite = new Invite();
    invite.mTask = task;
    invite.mMethod = method;
    invite.mUid = uid == null ? null : uid.getValue();
    invite.mSequence = sequence == null || sequence.getValue() == null ? 0 : sequence.getValue();
    invite.mSubject = summary == null ? "" : summary.getValue();
    invite.mLocation = location == null ? "" : location.getValue();
    invite.mDescription = description == null ? "" : description.getValue();
    if (organizer != null)
    {
      invite.mOrganizer = new Attendee(organizer.getValue(), organizer.getCommonName(), AttendeeInviteStatus.ACCEPTED, AttendeeType.Required);
    }
    for (biweekly.property.Attendee attendee : attendees)
    {
      String role = attendee.getRole() == null ? null : attendee.getRole().getValue();
      invite.mAttendees.add(new Attendee(
        attendee.getValue(), attendee.getCommonName(),
        AttendeeInviteStatus.fromICal(attendee.getParticipationStatus() == null ? null : attendee.getParticipationStatus().getValue()),
        role != null && role.toUpperCase().startsWith("OPT") ? AttendeeType.Optional
          : role != null && role.toUpperCase().startsWith("NON") ? AttendeeType.Resource : AttendeeType.Required
      ));
    }
    if (start != null && start.getValue() != null)
    {
      invite.mUtcStart = start.getValue().getTime();
      invite.mAllDay = !start.hasTime();
    }
    if (end != null && end.getValue() != null)
    {
      invite.mUtcEnd = end.getValue().getTime();
    }
    String statusValue = status == null ? "" : status.getValue().toUpperCase();
    if (METHOD_CANCEL.equals(method) || statusValue.equals("CANCELLED"))
    {
      invite.mStatus = GlobalInviteStatus.APPOINTMENT_CANCELLED;
    }
    else if (statusValue.equals("COMPLETED"))
    {
      invite.mStatus = GlobalInviteStatus.TASK_COMPLETED;
    }
    else if (statusValue.equals("NEEDS-ACTION") || statusValue.equals("TENTATIVE"))
    {
      invite.mStatus = GlobalInviteStatus.APPOINTMENT_NEED_ACTION;
    }
    if (classification != null && classification.getValue() != null)
    {
      String value = classification.getValue().toUpperCase();
      invite.mSensitivity = value.equals("PRIVATE") ? Sensitivity.PRIVATE : value.equals("CONFIDENTIAL") ? Sensitivity.CONFIDENTIAL : Sensitivity.PUBLIC;
    }
    if (priority != null && priority.getValue() != null)
    {
      invite.mPriority = Priority.fromICal(priority.getValue());
    }
    if (recurrenceId != null && recurrenceId.getValue() != null)
    {
      invite.mRecurId = new RecurrenceId(recurrenceId.getValue().getTime());
    }
    else if (rule != null)
    {
      invite.mRecurrenceRule = RecurrenceRule.fromICal(rule, null);
    }
    invite.setOwner(owner, 0, new ArrayList<String>());
    return invite;
  }

  @NotNull
  public Invite newCopy()
  {
    Invite copy = fromMap(toMap());
    copy.setOwner(mAccount, mMailItemId, mTags);
    copy.setSeries(mSeries);
    return copy;
  }

  /** The invite as stored in the calendar item's metadata (String values and nested maps). */
  @NotNull
  public Map<String, Object> toMap()
  {
    Map<String, Object> map = new HashMap<String, Object>();
    map.put("type", mTask ? "task" : "appt");
    map.put("method", mMethod);
    put(map, "uid", mUid);
    map.put("seq", String.valueOf(mSequence));
    put(map, "name", mSubject);
    put(map, "loc", mLocation);
    put(map, "desc", mDescription);
    put(map, "descHtml", mDescriptionHtml);
    if (mOrganizer != null)
    {
      map.put("or", mOrganizer.toMap());
    }
    for (int i = 0; i < mAttendees.size(); i++)
    {
      map.put("at" + i, mAttendees.get(i).toMap());
    }
    put(map, "s", mUtcStart);
    put(map, "e", mUtcEnd);
    map.put("allDay", String.valueOf(mAllDay));
    map.put("tz", getTimezone().toMap());
    map.put("status", mStatus.name());
    map.put("fb", mFreeBusy.name());
    put(map, "class", mSensitivity == null ? null : mSensitivity.name());
    map.put("prio", mPriority.name());
    int alarms = 0;
    if (mAlarmMinutes != null)
    {
      Map<String, Object> alarm = new HashMap<String, Object>();
      alarm.put("rel", String.valueOf(mAlarmMinutes));
      map.put("al" + alarms++, alarm);
    }
    if (mReminderTime != null)
    {
      Map<String, Object> alarm = new HashMap<String, Object>();
      alarm.put("abs", String.valueOf(mReminderTime));
      map.put("al" + alarms, alarm);
    }
    put(map, "rule", mRecurrenceRule == null ? null : mRecurrenceRule.toICal());
    put(map, "rid", mRecurId == null ? null : mRecurId.getExceptionStartTimeUtc());
    map.put("lastMod", String.valueOf(mUtcLastModify));
    map.put("completed", String.valueOf(mUtcDateCompleted));
    map.put("pct", String.valueOf(mPercentComplete));
    put(map, "ptst", mPartStat);
    map.put("attach", String.valueOf(mHasAttachment));
    return map;
  }

  private static void put(Map<String, Object> map, String key, @Nullable Object value)
  {
    if (value != null)
    {
      map.put(key, value.toString());
    }
  }

  @NotNull
  @SuppressWarnings("unchecked")
  public static Invite fromMap(@NotNull Map<String, Object> map)
  {
    Invite invite = new Invite();
    invite.mTask = "task".equals(map.get("type"));
    invite.mMethod = string(map, "method", METHOD_REQUEST);
    invite.mUid = string(map, "uid", null);
    invite.mSequence = Integer.parseInt(string(map, "seq", "0"));
    invite.mSubject = string(map, "name", "");
    invite.mLocation = string(map, "loc", "");
    invite.mDescription = string(map, "desc", "");
    invite.mDescriptionHtml = string(map, "descHtml", "");
    if (map.get("or") instanceof Map)
    {
      invite.mOrganizer = Attendee.fromMap((Map<String, Object>) map.get("or"));
    }
    for (int i = 0; map.get("at" + i) instanceof Map; i++)
    {
      invite.addAttendee((Map<String, Object>) map.get("at" + i));
    }
    invite.mUtcStart = longOrNull(map, "s");
    invite.mUtcEnd = longOrNull(map, "e");
    invite.mAllDay = Boolean.parseBoolean(string(map, "allDay", "false"));
    if (map.get("tz") instanceof Map)
    {
      invite.mTimezone = ICalendarTimezone.fromMap((Map<String, Object>) map.get("tz"));
    }
    invite.mStatus = GlobalInviteStatus.valueOf(string(map, "status", GlobalInviteStatus.APPOINTMENT_CONFIRMED.name()));
    invite.mFreeBusy = FreeBusyStatus.valueOf(string(map, "fb", FreeBusyStatus.Busy.name()));
    String sensitivity = string(map, "class", null);
    invite.mSensitivity = sensitivity == null ? null : Sensitivity.valueOf(sensitivity);
    invite.mPriority = Priority.valueOf(string(map, "prio", Priority.MEDIUM.name()));
    for (int i = 0; map.get("al" + i) instanceof Map; i++)
    {
      invite.addAlarm((Map<String, Object>) map.get("al" + i));
    }
    String rule = string(map, "rule", null);
    if (rule != null)
    {
      invite.mRecurrenceRule = RecurrenceRule.fromICal(rule, new MapTimeZone(invite.getTimezone()));
    }
    Long recurId = longOrNull(map, "rid");
    invite.mRecurId = recurId == null ? null : new RecurrenceId(recurId);
    invite.mUtcLastModify = Long.parseLong(string(map, "lastMod", "0"));
    invite.mUtcDateCompleted = Long.parseLong(string(map, "completed", "0"));
    invite.mPercentComplete = Integer.parseInt(string(map, "pct", "0"));
    invite.mPartStat = string(map, "ptst", null);
    invite.mHasAttachment = Boolean.parseBoolean(string(map, "attach", "false"));
    return invite;
  }

  private static String string(Map<String, Object> map, String key, String defaultValue)
  {
    Object value = map.get(key);
    return value == null ? defaultValue : value.toString();
  }

  @Nullable
  private static Long longOrNull(Map<String, Object> map, String key)
  {
    Object value = map.get(key);
    return value == null ? null : Long.valueOf(value.toString());
  }

  @Override
  public String toString()
  {
    return (mTask ? "VTODO " : "VEVENT ") + mUid + " seq=" + mSequence + " \"" + mSubject + "\""
      + (mRecurId != null ? " recurId=" + mRecurId : "") + " " + mMethod;
  }
}
