/*
 * Handles a client's request to add a calendar item. It builds an invite from the parsed
 * appointment data, filling defaults for absent fields, and saves it in the sync state's folder.
 * It then records the new item in the sync state and encodes an add response. A ZimbraException on
 * save instead produces a failure response that carries only the client id. The mailbox, sync
 * state, data, client id and operation context are supplied per call through assisted injection;
 * the other four services come from the injector.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.AddResponseEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarAttendee;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarRecurrence;
import com.jalretia.mobile.v2.as.types.ActiveSyncTz;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.calendar.RecurrenceUtils;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;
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
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class AddCalendarAction implements Action
{
  @Inject
  public AddCalendarAction(
      @Assisted Mailbox mailbox,
      @Assisted SyncStateWritable syncState,
      @Assisted CalendarCommandData appointmentData,
      @Assisted String clientId,
      @Assisted OperationContext operationContext,
      Provisioning provisioning,
      MobileLogHelperFactory mobileLogHelperFactory,
      UpsertTagsAction upsertTagsAction,
      DescriptionExtractor descriptionExtractor)
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mAppointmentData = appointmentData;
    mClientId = clientId;
    mOperationContext = operationContext;
    mProvisioning = provisioning;
    mMobileLogHelperFactory=mobileLogHelperFactory;
    mUpsertTagsAction = upsertTagsAction;
    mDescriptionExtractor = descriptionExtractor;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
        .add("Receiving new calendar for ")
        .addAccountName()
        .addFolderName(" on calendar ", mSyncState.getFolderId())
        .info();

    InviteFactory inviteFactory = new InviteFactory();
    // Optional fields are copied only when the client sent them, so the factory keeps its own
    // values for any that are absent.
    if( mAppointmentData.getSubject().hasValue() )
    {
      inviteFactory.setSubject(mAppointmentData.getSubject().getValue());
    }

    if( mAppointmentData.getReminder().hasValue() )
    {
      inviteFactory.setAlarm(mAppointmentData.getReminder().getValue());
    }

    if( mAppointmentData.getAllDayEvent().hasValue() )
    {
      inviteFactory.setAllDayEvent( mAppointmentData.getAllDayEvent().getValue() );
    }

    List<Attendee> attendees = new ArrayList<Attendee>();

    for(CalendarAttendee attendee : mAppointmentData.getAttendees() )
    {
      // The attendee email is read without a hasValue check, so it must be present. The name falls
      // back to that email and the status to NEEDS_ACTION. Every attendee is marked Required,
      // whatever the client sent.
      String attendeeEmail = attendee.getAttendeeEmail().getValue();

      attendees.add(new Attendee(
          attendeeEmail,
          attendee.getAttendeeName().optValue(attendeeEmail),
          attendee.getAttendeeStatus().optValue(AttendeeInviteStatus.NEEDS_ACTION),
          AttendeeType.Required
      ));
    }
    inviteFactory.setAttendeeList(attendees);

    if( mAppointmentData.getLocation().hasValue() )
    {
      inviteFactory.setLocation(mAppointmentData.getLocation().getValue());
    }

    // The client's organizer is kept only when it is one of this account's own addresses, domain
    // aliases included. Otherwise the account itself becomes the organizer, so an outside address
    // named by the client still yields an item organized by the mailbox owner.
    if (
      mAppointmentData.getOrganizerEmail().hasValue()
      && mMailbox.getAccount().getAllAddressesIncludeDomainAliases(mProvisioning).contains(mAppointmentData.getOrganizerEmail().getValue())
    )
    {
      inviteFactory.setOrganizer(
          mAppointmentData.getOrganizerEmail().getValue(),
          mAppointmentData.getOrganizerName().hasValue()?mAppointmentData.getOrganizerName().getValue():null
      );
    }
    else
    {
      inviteFactory.setOrganizer(
          mMailbox.getAccount().getName(),
          mMailbox.getAccount().getDisplayName()
      );
    }

    // The map starts from the account's time zone, which is used as the local zone when the client
    // sends none.
    ICalendarTimezone accountTimeZone = ICalendarTimezone.getAccountTimeZone( mMailbox.getAccount() );
    MapTimeZone tzMap = new MapTimeZone( accountTimeZone  );
    inviteFactory.setTimezoneMap(tzMap);

    if( mAppointmentData.getTimezone().hasValue() )
    {
      ActiveSyncTz activeSyncTz = new ActiveSyncTz( mAppointmentData.getTimezone().getValue() );
      ICalendarTimezone timezone = activeSyncTz.toICal();
      // The client's zone is added to the map first and then looked up by its id, so the invite
      // uses the map's entry for that id.
      tzMap.add(timezone);

      inviteFactory.setTimezone(tzMap.getTimeZone(timezone.getID()));
    }
    else
    {
      inviteFactory.setTimezone(tzMap.getLocalTimeZone());
    }

    if( mAppointmentData.getEndTime().hasValue() )
    {
      // Both times are passed as epoch milliseconds from Date.getTime.
      inviteFactory.setUtcDateEnd( mAppointmentData.getEndTime().getValue().getTime() );
    }

    if( mAppointmentData.getStartTime().hasValue() )
    {
      inviteFactory.setUtcDateStart( mAppointmentData.getStartTime().getValue().getTime() );
    }

    if( mAppointmentData.getMeetingStatus().hasValue() )
    {
      inviteFactory.setStatus( mAppointmentData.getMeetingStatus().getValue() );
    }
    else
    {
      // When absent, the status defaults to a confirmed appointment, sensitivity to public and
      // busy status to free; priority is always medium.
      inviteFactory.setStatus(GlobalInviteStatus.APPOINTMENT_CONFIRMED);
    }

    inviteFactory.setPriority( Priority.MEDIUM );

    if( mAppointmentData.getSensitivity().hasValue() )
    {
      inviteFactory.setSensitivity( mAppointmentData.getSensitivity().getValue() );
    }
    else
    {
      inviteFactory.setSensitivity( Sensitivity.PUBLIC );
    }

    if( mAppointmentData.getBusyStatus().hasValue() )
    {
      inviteFactory.setFreeBusyStatus( mAppointmentData.getBusyStatus().getValue() );
    }
    else
    {
      inviteFactory.setFreeBusyStatus( FreeBusyStatus.Free );
    }

    // Empty strings are the fallbacks when the extractor yields no plain-text or HTML description.
    final String description = "";
    final String descriptionHTML = "";
    final DescriptionExtractor.DescriptionContainer descriptionContainer =
        mDescriptionExtractor.extract(mAppointmentData);

    inviteFactory.setDescription(descriptionContainer.getDescription().optValue(description), descriptionContainer.getDescriptionHTML().optValue(descriptionHTML));

    if( mAppointmentData.getUid().hasValue() )
    {
      inviteFactory.setUid( mAppointmentData.getUid().getValue() );
    }
    else
    {
      // A random UUID serves as the UID when the client supplies none.
      inviteFactory.setUid(UUID.randomUUID().toString());
    }

    if( mAppointmentData.getRecurrence().hasValue() )
    {
      inviteFactory.setRecurrenceRule(RecurrenceUtils.getRecurrenceRule(mAppointmentData.getRecurrence().getValue(), mMailbox));
    }

    Invite invite = inviteFactory.createAppointment(mMailbox);

    CalendarItem item;
    CalendarItemData calendarItemData = new CalendarItemData(invite, null);

    try
    {
      // From version 8 on, categories are passed as an array of tags; older versions take them as
      // a bitmask. All other arguments are identical in both branches.
      if( ZimbraVersion.current.isAtLeast(8) )
      {
        // Only the folder's plain item id is passed here; its mountpoint is not.
        item = mMailbox.setCalendarItem(
            mOperationContext,
            mSyncState.getFolderId().getItemId(),
            0,
            mUpsertTagsAction.getArrayTags(mMailbox, mOperationContext, mAppointmentData.getCategories()),
            calendarItemData,
            Collections.emptyList(),
            null,
            0L
        );
      }
      else
      {
        item = mMailbox.setCalendarItem(
            mOperationContext,
            mSyncState.getFolderId().getItemId(),
            0,
            mUpsertTagsAction.getBitmaskTags(mMailbox, mOperationContext, mAppointmentData.getCategories()),
            calendarItemData,
            Collections.emptyList(),
            null,
            0L
        );
      }
    }
    catch (ZimbraException e)
    {
      // On failure the response reports InvalidSyncKey with no server id, and the method returns
      // before the sync state is touched.
      mobileLogHelper.add("Failed to add a new appointment for ").addAccountName().err(e);

      new AddResponseEvent(
          new Optional<String>(),
          new Optional<String>(mClientId),
          new Optional<ItemType>(ItemType.Calendar),
          SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);

      return;
    }

    // The server id keeps the folder's mountpoint, e.g. folder 10-3 with new item 250 gives 250-3.
    ItemId serverId = mSyncState.getFolderId().subItemId( item.getId() );
    // The item is registered in the sync state, with its modified sequence and date, before the
    // success response sends its id.
    mSyncState.addItem(serverId, item.getModifiedSequence(), item.getDate());

    new AddResponseEvent(
        new Optional<String>(serverId.toString()),
        new Optional<String>(mClientId),
        new Optional<ItemType>(ItemType.Calendar),
        SyncStatus.Success
    ).encode(writer, encoder);
  }

  /**
   * The first five fields are per-request values; the last four are shared services.
   */
  private final Mailbox mMailbox;
  private final SyncStateWritable mSyncState;
  private final CalendarCommandData mAppointmentData;
  private final String mClientId;
  private final OperationContext mOperationContext;
  private final Provisioning mProvisioning;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final UpsertTagsAction mUpsertTagsAction;
  private final DescriptionExtractor mDescriptionExtractor;
}
