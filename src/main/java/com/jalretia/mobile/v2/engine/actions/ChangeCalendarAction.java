/*
 * Applies a client's change to an existing calendar appointment and saves the result back to the
 * mailbox. execute loads the item and requires its default invite. It then builds a new default
 * invite with genInvite, merging the request with the old invite, and builds exception invites
 * with genExceptions and genException, or reuses the old ones. It saves everything in one
 * setCalendarItem call and only then records the new modified sequence in the sync state. Several
 * fields the client omits are kept from the old invite only when the sync state marks them as
 * ghosted; otherwise they are blanked. A lookup failure, a missing default invite or a failed save
 * is answered with an InvalidSyncKey change response.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarAttendee;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarException;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarRecurrence;
import com.jalretia.mobile.v2.as.parsers.syncutil.SupportedSync.SupportedCalendar;
import com.jalretia.mobile.v2.as.types.ActiveSyncTz;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.calendar.ICalTz;
import com.jalretia.mobile.v2.engine.calendar.RecurrenceUtils;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Item;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.calendar.MapTimeZone;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

/**
 * Action built once per change request: the assisted constructor arguments carry that request's
 * mailbox, sync state, item id and parsed data. execute runs the change, and the other methods are
 * helpers it calls.
 */
public class ChangeCalendarAction implements Action {

  private final Mailbox                mMailbox;
  /**
   * Used for the folder id in log lines, for every ghosted-field check and for recording the saved
   * item's sequence and change date.
   */
  private final SyncStateWritable      mSyncState;
  private final ItemId                 mItemId;
  /**
   * Parsed client change for the default invite. genException also reads its timezone, so
   * exceptions share the top-level timezone rather than one of their own.
   */
  private final CalendarCommandData    mAppointmentData;
  private final OperationContext       mOperationContext;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final PlainTextParser        mPlainTextParser;
  private final UpsertTagsAction       mUpsertTagsAction;
  private final DescriptionExtractor   mDescriptionExtractor;

  /**
   * Assisted parameters come from the per-request factory call; the other four come from the
   * injector.
   */
  @Inject
  public ChangeCalendarAction(
    @Assisted Mailbox mailbox,
    @Assisted SyncStateWritable syncState,
    @Assisted ItemId itemId,
    @Assisted CalendarCommandData appointmentData,
    @Assisted OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory,
    PlainTextParser plainTextParser,
    UpsertTagsAction upsertTagsAction,
    DescriptionExtractor descriptionExtractor
  )
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mAppointmentData = appointmentData;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mPlainTextParser = plainTextParser;
    mUpsertTagsAction = upsertTagsAction;
    mDescriptionExtractor = descriptionExtractor;
  }

  @Override
  public void execute(
    AsWriter writer,
    Encoder encoder
  ) throws Exception
  {
    // Logger bound to this mailbox and operation context; each message below appends the item id,
    // account and folder name.
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(
      mMailbox,
      mOperationContext
    );
    mobileLogHelper
      .add("Receiving changes on calendar ").add(mItemId.toString()).add(" for ").addAccountName()
      .addFolderName(" on calendar ", mSyncState.getFolderId())
      .info();

    final Item item;
    try
    {
      item = mMailbox.getItemById(mOperationContext, mItemId.getItemId(), (byte) 11);
    }
    catch(NoSuchItemException e)
    {
      // A missing item is not rethrown: the client gets an InvalidSyncKey response for this id and
      // the method returns before the sync state is touched.
      mobileLogHelper
        .add("Unable to find appointment ").add(mItemId.toString()).add(" for ").addAccountName()
        .addFolderName(" on calendar ", mSyncState.getFolderId())
        .err();
      new ChangeResponseEvent(
        mItemId.toString(),
        new Optional<ItemType>(ItemType.Calendar),
        SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);
      return;
    }

    final CalendarItem calendarItem = item.toCalendarItem();

    final Invite oldInvite = calendarItem.getDefaultInviteOrNull();
    // Without a default invite there is nothing to merge the client's partial data into, so the
    // change is refused the same way as a missing item.
    if (oldInvite == null)
    {
      mobileLogHelper
        .add("Missing default invite for appointment ").add(mItemId.toString()).add(" for ").addAccountName()
        .addFolderName(" on calendar ", mSyncState.getFolderId())
        .err();
      new ChangeResponseEvent(
        mItemId.toString(),
        new Optional<ItemType>(ItemType.Calendar),
        SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);
      return;
    }

    // mimeMessage stays null when the item has no digest or its blob cannot be loaded; that case
    // is only warned about, and getParsedMessage below receives null.
    MimeMessage mimeMessage = null;
    if (item.getDigest() != null)
    {
      try
      {
        mimeMessage = calendarItem.getMimeMessage();
      }
      catch (ZimbraException ex)
      {
        mobileLogHelper
          .add("Missing blob for calendar item: ").add(mItemId.toString())
          .warn(ex);
      }
    }

    // Must run before the exception handling because the new default invite is the parent that
    // exceptions fall back to.
    final Invite newInvite = genInvite(mAppointmentData, oldInvite);

    final List<Invite> exceptionsInviteList;
    List<CalendarException> exceptionDataList = mAppointmentData.getExceptions();
    // Exceptions sent by the client are rebuilt from the request. If none are sent and exceptions
    // are ghosted, the old invite's exception recurrences are reused. Otherwise the save receives
    // no exceptions.
    if (!exceptionDataList.isEmpty())
    {
      exceptionsInviteList = genExceptions(exceptionDataList, newInvite, calendarItem);
    }
    else if (mSyncState.isGhosted(SupportedCalendar.Exceptions) && oldInvite != null)
    {
      exceptionsInviteList = oldInvite.getRecurrencesInvitees(Invite.TYPE_EXCEPTION);
    }
    else
    {
      exceptionsInviteList = Collections.emptyList();
    }

    // Each invite is paired with a parsed message built from the same MIME message, so the default
    // invite and every exception share one blob source.
    final CalendarItemData defaultInvite =
      new CalendarItemData(newInvite, calendarItem.getParsedMessage(mPlainTextParser, mMailbox, mimeMessage, newInvite));

    // Sized to the exception count, with one CalendarItemData per exception invite in the same
    // order.
    List<CalendarItemData> exceptionList = new ArrayList<CalendarItemData>(exceptionsInviteList.size());
    for (Invite exceptionInvite : exceptionsInviteList)
    {
      exceptionList.add(
        new CalendarItemData(
          exceptionInvite,
          calendarItem.getParsedMessage(mPlainTextParser, mMailbox, mimeMessage, exceptionInvite)
        )
      );
    }

    try
    {
      final Item updatedItem;
      // Both branches make the same call. Version 8 and later take tags as an array; older
      // versions take a bitmask. In both cases the item's current tags are merged with the
      // client's categories, and the categories ghost flag is passed along.
      if (ZimbraVersion.current.isAtLeast(8))
      {
        // The item is saved into the folder it already lives in.
        updatedItem = mMailbox.setCalendarItem(
          mOperationContext,
          item.getFolderId(),
          0,
          mUpsertTagsAction.getArrayTags(
            mMailbox,
            mOperationContext,
            item.getTags(),
            mAppointmentData.getCategories(),
            mSyncState.isGhosted(SupportedCalendar.Categories)
          ),
          defaultInvite,
          exceptionList,
          null,
          0L);
      }
      else
      {
        updatedItem = mMailbox.setCalendarItem(
          mOperationContext,
          item.getFolderId(),
          0,
          mUpsertTagsAction.getBitmaskTags(
            mMailbox,
            mOperationContext,
            item.getTagBitmask(),
            mAppointmentData.getCategories(),
            mSyncState.isGhosted(SupportedCalendar.Categories)
          ),
          defaultInvite,
          exceptionList,
          null,
          0L
        );
      }
      // The sync state is updated only after a successful save. On ZimbraException the failure is
      // logged and an InvalidSyncKey change response is written.
      mSyncState.addItem(mItemId, updatedItem.getModifiedSequence(), updatedItem.getChangeDate());
    }
    catch(ZimbraException e)
    {
      // A failed save leaves the sync state unchanged and answers with InvalidSyncKey instead of
      // propagating the exception.
      mobileLogHelper
        .add("Unable to modify calendar item ").add(mItemId.toString()).add(" for ").addAccountName()
        .addFolderName(" on calendar ", mSyncState.getFolderId())
        .err(e);
      new ChangeResponseEvent(
        mItemId.toString(),
        new Optional<ItemType>(ItemType.Calendar),
        SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);
    }
  }

  /**
   * Builds the replacement default invite. Timezone, recurrence id, organizer, sequence, UID and
   * participation status come from the old invite. Client values win for the other fields, with
   * ghost checks deciding whether omitted values are kept or blanked.
   */
  private Invite genInvite(
    CalendarCommandData data,
    Invite oldInvite
  )
  {
    InviteFactory inviteFactory = new InviteFactory();

    // The map is seeded with the account's timezone, so lookups and the local-timezone fallback
    // resolve against the account.
    ICalendarTimezone accountTimeZone = ICalendarTimezone.getAccountTimeZone(mMailbox.getAccount());
    MapTimeZone tzMap = new MapTimeZone(accountTimeZone);
    inviteFactory
      .setTimezoneMap(tzMap);

    //TIMEZONE (timezone)
    Optional<String> timezoneParameter = mAppointmentData.getTimezone();
    ICalendarTimezone timezone;
    // A client timezone is converted from its ActiveSync form to iCal and registered in the map,
    // and the map's entry for that id is what the factory receives.
    if (timezoneParameter.hasValue())
    {
      timezone = new ActiveSyncTz(timezoneParameter.getValue()).toICal();
      tzMap.add(timezone);
      inviteFactory.setTimezone(tzMap.getTimeZone(timezone.getID()));
    }
    else
    {
      timezone = tzMap.getLocalTimeZone();
      inviteFactory.setTimezone(timezone);
    }
    // Covers both branches: if the chosen zone converts back to the null ActiveSync zone, the
    // account's local zone replaces it.
    if (new ICalTz(timezone).toActiveSync().equals(ActiveSyncTz.getTimeZoneNull()))
    {
      ZELog.mobile.warn("The timezone received is empty, fallback to local timezone");
      inviteFactory.setTimezone(tzMap.getLocalTimeZone());
    }

    // Keeping the old recurrence id ties the new invite to the same instance the old one
    // described.
    if (oldInvite.hasRecurId())
    {
      RecurrenceId recurrenceId = oldInvite.getRecurId();
      inviteFactory.setExceptionStartTime(recurrenceId.getExceptionStartTimeUtc());
    }

    // Organizer precedence: the old organizer if present, else the account itself when the old
    // invite was created by the organizer, else none is set.
    if (oldInvite.hasOrganizer())
    {
      Attendee organizer = oldInvite.getOrganizer();
      inviteFactory.setOrganizer(organizer.getAddress(), organizer.getName());
    }
    else if (oldInvite.createdByOrganizer())
    {
      inviteFactory.setOrganizer(mMailbox.getAccount().getName(), mMailbox.getAccount().getDisplayName());
    }

    // The old sequence is copied here and only incremented after creation, at the organizer check
    // below.
    inviteFactory.setSequence(oldInvite.getSequence());

    //Update start time and end time
    updateTime(inviteFactory, data.getDtStamp(), data.getStartTime(), data.getEndTime(), oldInvite);

    //DTSTAMP (dtStamp) IF FOUND, UPDATE LAST MODIFY TIME
    final long dtStamp;
    // The client's DtStamp becomes the last-modify time; without one the current time is used.
    if (data.getDtStamp().hasValue())
    {
      dtStamp = data.getDtStamp().getValue().getTime();
    }
    else
    {
      dtStamp = System.currentTimeMillis();
    }
    inviteFactory.setUtcLastModifyTime(dtStamp);

    // The two-argument form passes no parent, so attendees come from the request or the old invite
    // only.
    List<Attendee> attendeeList = updateAttendees(data.getAttendees(), oldInvite);
    inviteFactory.setAttendeeList(attendeeList);

    //PARTSTATUS (inviteTimeStatus)
    inviteFactory.setPartStat(oldInvite.getPartStat());

    //SUBJECT (zSubject)
    if (data.getSubject().hasValue())
    {
      inviteFactory.setSubject(data.getSubject().getValue());
    }
    else
    {
      // An omitted subject is kept only when ghosted. Otherwise it becomes an empty string,
      // treating the omission as a cleared field. Location follows the same rule.
      if (mSyncState.isGhosted(SupportedCalendar.Subject))
      {
        inviteFactory.setSubject(oldInvite.getSubject());
      }
      else
      {
        inviteFactory.setSubject("");
      }
    }

    //LOCATION (zLocation)
    if (data.getLocation().hasValue())
    {
      inviteFactory.setLocation(data.getLocation().getValue());
    }
    else
    {
      if (mSyncState.isGhosted(SupportedCalendar.Location))
      {
        inviteFactory.setLocation(oldInvite.getLocation());
      }
      else
      {
        inviteFactory.setLocation("");
      }
    }

    // Unlike subject and location, the description falls back to the old invite's text and HTML
    // regardless of ghosting.
    DescriptionExtractor.DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(data);

    //DESCRIPTION (zDescription) and DESCRIPTION HTML (zDescriptionHTML)
    String description = descriptionContainer.getDescription().optValue(oldInvite.getDescription());
    String descriptionHtml = descriptionContainer.getDescriptionHTML().optValue(oldInvite.getDescriptionHtml());

    inviteFactory.setDescription(description, descriptionHtml);

    //PRIORITY (zPriority)
    Priority priority = Priority.MEDIUM;
    // Priority is always set to medium; the old invite's priority is not carried over.
    inviteFactory.setPriority(priority);

    //MEETING STATUS (zGlobalInviteStatus)
    GlobalInviteStatus meetingStatus;
    // Meeting status and free/busy fall back to the old invite without any ghost check.
    if (data.getMeetingStatus().hasValue())
    {
      meetingStatus = data.getMeetingStatus().getValue();
    }
    else
    {
      meetingStatus = oldInvite.getStatus();
    }
    inviteFactory.setStatus(meetingStatus);

    //FREE BUSY STATUS (zFreeBusy)
    if (data.getBusyStatus().hasValue())
    {
      inviteFactory.setFreeBusyStatus(data.getBusyStatus().getValue());
    }
    else
    {
      inviteFactory.setFreeBusyStatus(oldInvite.getFreeBusy());
    }

    //ALLDAYEVENT (allDay)
    inviteFactory.setAllDayEvent(data.getAllDayEvent().optValue(false));

    //SENSITIVITY (sensitivity)
    Optional<Sensitivity> sensitivityParameter = data.getSensitivity();
    // Sensitivity defaults to PUBLIC when omitted instead of keeping the old value.
    inviteFactory.setSensitivity(sensitivityParameter.hasValue() ? sensitivityParameter.getValue() : Sensitivity.PUBLIC);

    //UID (uid)
    inviteFactory.setUid(oldInvite.getUid());

    //REMINDER (alarm)
    Optional<Integer> reminderParameter = data.getReminder();
    // Negative reminders are treated as absent. For example, -1 falls through to the ghosted
    // branch, and if that branch does not apply, no alarm is set at all.
    if (reminderParameter.hasValue() && reminderParameter.getValue() >= 0)
    {
      inviteFactory.setAlarm(data.getReminder().getValue());
    }
    else if (mSyncState.isGhosted(SupportedCalendar.Reminder) && oldInvite.hasAlarm())
    {
      inviteFactory.setAlarm(oldInvite.getAlarmMinutesBeforeStart());
    }

    //RECURRENCE (rule)
    Optional<CalendarRecurrence> recurrenceRule = data.getRecurrence();
    // A recurrence rule is set only when the client sends one; the old rule is not copied here.
    if (recurrenceRule.hasValue())
    {
      inviteFactory.setRecurrenceRule(
        RecurrenceUtils.getRecurrenceRule(recurrenceRule.getValue(), mMailbox)
      );
    }

    Invite invite = inviteFactory.createAppointment(mMailbox);
    // Organizer-created invites get their sequence bumped, for example from 3 to 4, so the saved
    // invite carries a higher sequence than the one it replaces.
    if(invite.createdByOrganizer())
    {
      invite.setSequence(invite.getSequence() + 1);
    }

    return invite;
  }

  /**
   * Sets start and end independently. A sent value is converted to epoch milliseconds, an omitted
   * ghosted value keeps the old UTC time, and otherwise the time is set to 0.
   */
  protected void updateTime(
    InviteFactory inviteFactory,
    Optional<Date> dtStamp,
    Optional<Date> startTime,
    Optional<Date> endTime,
    Invite oldInvite)
  {
    if (startTime.hasValue())
    {
      inviteFactory
        .setUtcDateStart(startTime.getValue().getTime());
    }
    else
    {
      if (mSyncState.isGhosted(SupportedCalendar.StartTime))
      {
        inviteFactory.setUtcDateStart(oldInvite.getUtcStartTime());
      }
      else
      {
        inviteFactory.setUtcDateStart(0L);
      }
    }

    if (endTime.hasValue())
    {
      inviteFactory
        .setUtcDateEnd(endTime.getValue().getTime());
    }
    else
    {
      if (mSyncState.isGhosted(SupportedCalendar.EndTime))
      {
        inviteFactory.setUtcDateEnd(oldInvite.getUtcEndTime());
      }
      else
      {
        inviteFactory.setUtcDateEnd(0L);
      }
    }
  }

  /**
   * Maps each client exception to an invite. The instance is identified by the exception's start
   * time, else the start time in its calendar data, else the parent's start. The old invite stored
   * for that recurrence id is looked up and may be null for a new exception.
   */
  private List<Invite> genExceptions(
    List<CalendarException> exceptions,
    Invite parentInvite,
    CalendarItem calendarItem
  )
  {
    final List<Invite> exceptionInviteList;
    if (exceptions == null || exceptions.isEmpty())
    {
      exceptionInviteList = Collections.emptyList();
    }
    else
    {
      exceptionInviteList = new ArrayList<Invite>();
      for (CalendarException exceptionData : exceptions)
      {
        RecurrenceId currentRecurId;
        if (exceptionData.getStartTime().hasValue())
        {
          // The recurrence id is built from epoch milliseconds of the instance start, which is how
          // calendarItem.getInvite finds a matching stored exception.
          currentRecurId = new RecurrenceId(exceptionData.getStartTime().getValue().getTime());
        }
        else if (exceptionData.getCalendarData().getValue().getStartTime().hasValue())
        {
          currentRecurId = new RecurrenceId(exceptionData.getCalendarData().getValue().getStartTime().getValue().getTime());
        }
        else
        {
          currentRecurId = new RecurrenceId(parentInvite.getStartTimeDate().getTime());
        }

        // May return no invite for an instance that had no exception yet; genException treats a
        // null oldInvite as a new exception.
        Invite currentOldInvite = calendarItem.getInvite(currentRecurId);
        exceptionInviteList.add(
          genException(exceptionData, parentInvite, currentOldInvite)
        );
      }
    }
    return exceptionInviteList;
  }

  /**
   * Builds the invite of a single exception. Fields not sent by the client are taken
   * from the old exception if there is one, otherwise from the parent invite.
   */
  private Invite genException(
    CalendarException exceptionData,
    Invite parentInvite,
    Invite oldInvite
  )
  {
    // Same timezone setup and empty-zone fallback as genInvite, driven by the top-level request
    // timezone.
    InviteFactory inviteFactory = new InviteFactory();

    ICalendarTimezone accountTimeZone = ICalendarTimezone.getAccountTimeZone(mMailbox.getAccount());
    MapTimeZone tzMap = new MapTimeZone(accountTimeZone);
    inviteFactory.setTimezoneMap(tzMap);

    //TIMEZONE (timezone)
    Optional<String> timezoneParameter = mAppointmentData.getTimezone();
    ICalendarTimezone timezone;
    if (timezoneParameter.hasValue())
    {
      timezone = new ActiveSyncTz(timezoneParameter.getValue()).toICal();
      tzMap.add(timezone);
      inviteFactory.setTimezone(tzMap.getTimeZone(timezone.getID()));
    }
    else
    {
      timezone = tzMap.getLocalTimeZone();
      inviteFactory.setTimezone(timezone);
    }
    if (new ICalTz(timezone).toActiveSync().equals(ActiveSyncTz.getTimeZoneNull()))
    {
      ZELog.mobile.warn("The timezone received is empty, fallback to local timezone");
      inviteFactory.setTimezone(tzMap.getLocalTimeZone());
    }

    final CalendarCommandData data;
    if (exceptionData.getCalendarData().hasValue())
    {
      data = exceptionData.getCalendarData().getValue();
    }
    else
    {
      // An empty command data makes every field read as absent, so all values below fall back to
      // the old exception or the parent.
      data = new CalendarCommandData();
    }

    //EXCEPTIONSTARTTIME (recurrenceId)
    if (exceptionData.getStartTime().hasValue())
    {
      inviteFactory.setExceptionStartTime(exceptionData.getStartTime().getValue().getTime());
    }
    else if (oldInvite != null && oldInvite.hasRecurId())
    {
      RecurrenceId recurrenceId = oldInvite.getRecurId();
      inviteFactory.setExceptionStartTime(recurrenceId.getExceptionStartTimeUtc());
    }
    else
    {
      RecurrenceId recurrenceId = parentInvite.getRecurId();
      inviteFactory.setExceptionStartTime(recurrenceId.getExceptionStartTimeUtc());
    }

    // The old exception's organizer is preferred, then the parent's; if neither has one, no
    // organizer is set.
    if (oldInvite != null && oldInvite.hasOrganizer())
    {
      Attendee organizer = oldInvite.getOrganizer();
      inviteFactory.setOrganizer(organizer.getAddress(), organizer.getName());
    }
    else if (parentInvite.hasOrganizer())
    {
      Attendee organizer = parentInvite.getOrganizer();
      inviteFactory.setOrganizer(organizer.getAddress(), organizer.getName());
    }

    //SEQUENCE
    if (oldInvite != null)
    {
      inviteFactory.setSequence(oldInvite.getSequence() + 1);
    }
    else
    {
      inviteFactory.setSequence(0);
    }

    //Update start time and end time
    if (data.getStartTime().hasValue())
    {
      inviteFactory.setUtcDateStart(data.getStartTime().getValue().getTime());
    }
    else if (oldInvite != null)
    {
      inviteFactory.setUtcDateStart(oldInvite.getUtcStartTime());
    }
    if (data.getEndTime().hasValue())
    {
      inviteFactory.setUtcDateEnd(data.getEndTime().getValue().getTime());
    }
    else if (oldInvite != null)
    {
      inviteFactory.setUtcDateEnd(oldInvite.getUtcEndTime());
    }

    //DTSTAMP (dtStamp) IF FOUND, UPDATE LAST MODIFY TIME
    final long dtStamp;
    if (data.getDtStamp().hasValue())
    {
      dtStamp = data.getDtStamp().getValue().getTime();
    }
    else
    {
      dtStamp = System.currentTimeMillis();
    }
    inviteFactory.setUtcLastModifyTime(dtStamp);

    // Passing the parent makes attendees fall back to the old exception's list, or to the parent's
    // when there is no old exception.
    List<Attendee> attendeeList = updateAttendees(data.getAttendees(), oldInvite, parentInvite);
    inviteFactory.setAttendeeList(attendeeList);

    //PARTSTATUS (inviteTimeStatus)
    if (oldInvite != null)
    {
      inviteFactory.setPartStat(oldInvite.getPartStat());
    }

    //SUBJECT (zSubject)
    if (data.getSubject().hasValue())
    {
      inviteFactory.setSubject(data.getSubject().getValue());
    }
    else if (oldInvite != null)
    {
      inviteFactory.setSubject(oldInvite.getSubject());
    }
    else
    {
      inviteFactory.setSubject(parentInvite.getSubject());
    }


    //LOCATION (zLocation)
    if (data.getLocation().hasValue())
    {
      inviteFactory.setLocation(data.getLocation().getValue());
    }
    else if (oldInvite != null)
    {
      inviteFactory.setLocation(oldInvite.getLocation());
    }
    else
    {
      inviteFactory.setLocation(parentInvite.getLocation());
    }

    DescriptionExtractor.DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(data);

    //DESCRIPTION (zDescription)
    String description;
    String descriptionHtml;
    {
      String parentDescription = oldInvite != null ? oldInvite.getDescription() : parentInvite.getDescription();
      description = descriptionContainer.getDescription().optValue(parentDescription);

      String parentDescriptionHtml = oldInvite != null ? oldInvite.getDescriptionHtml() : parentInvite.getDescriptionHtml();
      descriptionHtml = descriptionContainer.getDescriptionHTML().optValue(parentDescriptionHtml);
    }

    //DESCRIPTION HTML (zDescriptionHTML)
    inviteFactory.setDescription(description, descriptionHtml);

    //PRIORITY (zPriority)
    Priority priority = Priority.MEDIUM;
    inviteFactory.setPriority(priority);

    //MEETING STATUS (zGlobalInviteStatus)
    GlobalInviteStatus meetingStatus;
    // A delete flag overrides any sent meeting status: the exception is marked cancelled and the
    // factory is switched to the cancel type.
    if (exceptionData.getExceptionDelete().hasValue() && exceptionData.getExceptionDelete().getValue())
    {
      meetingStatus = GlobalInviteStatus.APPOINTMENT_CANCELLED;
      inviteFactory.setTypeCancel();
    }
    else if (data.getMeetingStatus().hasValue())
    {
      meetingStatus = data.getMeetingStatus().getValue();
    }
    else if (oldInvite != null)
    {
      meetingStatus = oldInvite.getStatus();
    }
    else
    {
      meetingStatus = parentInvite.getStatus();
    }
    inviteFactory.setStatus(meetingStatus);


    //FREE BUSY STATUS (zFreeBusy)
    if (data.getBusyStatus().hasValue())
    {
      inviteFactory.setFreeBusyStatus(data.getBusyStatus().getValue());
    }
    else if (oldInvite != null)
    {
      inviteFactory.setFreeBusyStatus(oldInvite.getFreeBusy());
    }
    else
    {
      inviteFactory.setFreeBusyStatus(parentInvite.getFreeBusy());
    }

    //ALLDAYEVENT (allDay)
    if (data.getAllDayEvent().hasValue())
    {
      inviteFactory.setAllDayEvent(data.getAllDayEvent().getValue());
    }
    else if (oldInvite != null)
    {
      inviteFactory.setAllDayEvent(oldInvite.isAllDayEvent());
    }
    else
    {
      inviteFactory.setAllDayEvent(parentInvite.isAllDayEvent());
    }

    //SENSITIVITY (sensitivity)
    Optional<Sensitivity> sensitivityParameter = data.getSensitivity();
    inviteFactory.setSensitivity(sensitivityParameter.hasValue() ? sensitivityParameter.getValue() : Sensitivity.PUBLIC);

    //UID (uid)
    String uid;
    if (oldInvite != null)
    {
      uid = oldInvite.getUid();
    }
    else
    {
      uid = parentInvite.getUid();
    }
    inviteFactory.setUid(uid);

    //REMINDER (alarm)
    Optional<Integer> reminderParameter = data.getReminder();
    // Negative reminders count as absent, as in genInvite. Only an old exception's alarm is
    // reused; the parent's alarm is never copied.
    if (reminderParameter.hasValue() && reminderParameter.getValue() >= 0)
    {
      inviteFactory.setAlarm(data.getReminder().getValue());
    }
    else if (oldInvite != null && oldInvite.hasAlarm())
    {
      inviteFactory.setAlarm(oldInvite.getAlarmMinutesBeforeStart());
    }

    //RECURRENCE (rule)
    Optional<CalendarRecurrence> recurrenceRule = data.getRecurrence();
    if (recurrenceRule.hasValue())
    {
      inviteFactory.setRecurrenceRule(
        RecurrenceUtils.getRecurrenceRule(recurrenceRule.getValue(), mMailbox)
      );
    }

    return inviteFactory.createAppointment(mMailbox);
  }

  /**
   * Default-invite form: no parent, so a missing original yields an empty list.
   */
  public List<Attendee> updateAttendees(
    List<CalendarAttendee> request,
    Invite originalInvite
  )
  {
    return updateAttendees(request, originalInvite, null);
  }

  /**
   * Rebuilds attendees from the request only when a request list exists and the original invite
   * was created by the organizer. Entries lacking an email or status are dropped, a missing name
   * falls back to the email, and every attendee becomes Required. Otherwise the original's list is
   * kept when ghosted, when a parent is given or when the user is not the organizer; failing that,
   * the parent's list is used or the list is empty.
   */
  public List<Attendee> updateAttendees(
    List<CalendarAttendee> request,
    Invite originalInvite,
    Invite parent
  )
  {
    final List<Attendee> attendees;
    // Attendee edits from a non-organizer are ignored, because the original's list wins in the
    // else branch.
    if (request != null && originalInvite != null && originalInvite.createdByOrganizer())
    {
      attendees = new ArrayList<Attendee>();
      for (CalendarAttendee attendee : request)
      {
        if (attendee.getAttendeeEmail().hasValue() &&
            attendee.getAttendeeStatus().hasValue())
        {
          Attendee zAttendee = new Attendee(
            attendee.getAttendeeEmail().getValue(),
            attendee.getAttendeeName().hasValue() ? attendee.getAttendeeName().getValue() : attendee.getAttendeeEmail().getValue(),
            attendee.getAttendeeStatus().getValue(),
            AttendeeType.Required
          );
          attendees.add(zAttendee);
        }
      }
    }
    else
    {
      // Example: a new exception has a null original and a parent, so this test fails and the
      // parent's attendees are returned.
      if (originalInvite != null &&
          (mSyncState.isGhosted(SupportedCalendar.Attendees) || parent != null || !originalInvite.createdByOrganizer()))
      {
        attendees = originalInvite.getAttendees();
      }
      else
      {
        if(parent != null)
        {
          attendees = parent.getAttendees();
        }
        else
        {
          attendees = Collections.emptyList();
        }
      }
    }
    return attendees;
  }
}
