/*
 * Creates a new task in the mailbox from a sync add command, then writes the add response back to
 * the client. The execute method loads every field of the TaskCommandData into the shared
 * InviteFactory, filling in defaults where the client sent none, and builds an Invite with
 * createTask. It stores that invite as a calendar item in the sync state's folder, tagged from the
 * task's categories. On success the new item is recorded in the sync state and a response carrying
 * its server id is encoded; on a ZimbraException only an error response is written. All factory
 * setters must run before createTask, since that call consumes them.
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
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.openzal.zal.Account;
import org.openzal.zal.CalendarItem;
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
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class AddTaskAction implements Action
{

  private final Mailbox                   mMailbox;
  private final SyncStateWritable         mSyncState;
  private final TaskCommandData           mTaskCommandData;
  private final String                    mClientId;
  private final OperationContext          mOperationContext;
  private final InviteFactory             mInviteFactory;
  private final UpsertTagsAction          mUpsertTagsAction;
  private final MobileLogHelperFactory    mMobileLogHelperFactory;
  private final DescriptionExtractor      mDescriptionExtractor;

  @Inject
  public AddTaskAction(
      @Assisted Mailbox mailbox,
      @Assisted SyncStateWritable syncState,
      @Assisted String clientId,
      @Assisted TaskCommandData taskCommandData,
      @Assisted OperationContext operationContext,
      InviteFactory inviteFactory,
      UpsertTagsAction upsertTagsAction,
      MobileLogHelperFactory mobileLogHelperFactory,
      DescriptionExtractor descriptionExtractor)
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mTaskCommandData = taskCommandData;
    mClientId = clientId;
    mOperationContext = operationContext;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mInviteFactory = inviteFactory;
    mUpsertTagsAction = upsertTagsAction;
    mDescriptionExtractor = descriptionExtractor;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder) throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper
        .add("Receiving new task for ").addAccountName()
        .addFolderName(" on list ", mSyncState.getFolderId())
        .info();

    // The timezone map is built from the account's zone, but the factory's own zone is UTC because
    // every date below is passed as UTC milliseconds.
    ICalendarTimezone accountTimeZone = mMailbox.getAccount().getAccountTimeZone();
    MapTimeZone tzMap = new MapTimeZone(accountTimeZone);
    mInviteFactory.setTimezoneMap(tzMap);
    mInviteFactory.setTimezone(ICalendarTimezone.getUTC());

    mInviteFactory.setSubject(mTaskCommandData.getSubject().getValue());
    // Due and start dates are each optional; when one is absent its setter is not called at all.
    if(mTaskCommandData.getDueDate().hasValue())
    {
      mInviteFactory.setUtcDateEnd(mTaskCommandData.getDueDate().getValue().getTime());
    }
    if(mTaskCommandData.getStartDate().hasValue())
    {
      mInviteFactory.setUtcDateStart(mTaskCommandData.getStartDate().getValue().getTime());
    }
    // A missing importance defaults to MEDIUM, so the stored task always has a priority.
    if(mTaskCommandData.getImportance().hasValue())
    {
      mInviteFactory.setPriority(mTaskCommandData.getImportance().getValue());
    }
    else
    {
      mInviteFactory.setPriority(Priority.MEDIUM);
    }

    // A missing sensitivity defaults to PUBLIC.
    if(mTaskCommandData.getSensitivity().hasValue())
    {
      mInviteFactory.setSensitivity(mTaskCommandData.getSensitivity().getValue());
    }
    else
    {
      mInviteFactory.setSensitivity(Sensitivity.PUBLIC);
    }

    // The reminder time is read only when ReminderSet is present and true; an absent flag is
    // treated the same as false.
    if (mTaskCommandData.getReminderSet().hasValue() && mTaskCommandData.getReminderSet().getValue())
    {
      mInviteFactory
          .setReminderTime(mTaskCommandData.getReminderTime().getValue().getTime());
    }

    {
      // These empty strings are the fallbacks used when the extractor yields no plain-text or HTML
      // description.
      String description = "";
      String descriptionHTML = "";
      DescriptionExtractor.DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(
          mTaskCommandData
      );
      mInviteFactory.setDescription(
          descriptionContainer.getDescription().optValue(description),
          descriptionContainer.getDescriptionHTML().optValue(descriptionHTML)
      );
    }

    // Each added task gets a fresh random UID, so two adds with identical data still create two
    // distinct items.
    mInviteFactory.setUid(UUID.randomUUID().toString());
    mInviteFactory.setAttendeeList(Collections.<Attendee>emptyList());
    // A completed task is stored at 100 percent with TASK_COMPLETED status, and its completion
    // time is set only if the client sent one. Anything else, including an absent flag, is stored
    // at 0 percent and needs action.
    if(mTaskCommandData.getComplete().hasValue() && mTaskCommandData.getComplete().getValue() == true)
    {
      mInviteFactory.setTaskPercentageCompleted(100);
      mInviteFactory.setStatus(GlobalInviteStatus.TASK_COMPLETED);
      if(mTaskCommandData.getDateCompleted().hasValue())
      {
        mInviteFactory.setUtcTaskCompletedTime(mTaskCommandData.getDateCompleted().getValue().getTime());
      }
    }
    else
    {
      mInviteFactory.setTaskPercentageCompleted(0);
      mInviteFactory.setStatus(GlobalInviteStatus.APPOINTMENT_NEED_ACTION);
    }
    // Tasks are marked free so they do not block time in free/busy lookups.
    mInviteFactory.setFreeBusyStatus(FreeBusyStatus.Free);
    mInviteFactory.setAttendeeList(Collections.<Attendee>emptyList());
    Account account = mMailbox.getAccount();
    // The organizer is the account itself, built from its name and display name.
    Attendee organizer = new Attendee(
        account.getName(), account.getDisplayName(),
        AttendeeInviteStatus.ACCEPTED, AttendeeType.Required
    );
    mInviteFactory.setOrganizer(
        organizer.getAddress(), organizer.getName()
    );

    // Builds the Invite from every value set on the factory above.
    Invite invite = mInviteFactory.createTask(mMailbox);

    CalendarItemData calendarItemData = new CalendarItemData(
        invite, null
    );

    CalendarItem item;
    try
    {
      // Zimbra 8 and later take tags as an array, older versions as a bitmask
      if (ZimbraVersion.current.isAtLeast(8))
      {
        // The item goes into the folder tracked by this sync state, and the client's categories
        // are resolved into tags in the form this server version expects.
        item = mMailbox.setCalendarItem(
            mOperationContext,
            mSyncState.getFolderId().getItemId(),
            0,
            mUpsertTagsAction.getArrayTags(mMailbox, mOperationContext, mTaskCommandData.getCategories()),
            calendarItemData,
            Collections.EMPTY_LIST,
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
            mUpsertTagsAction.getBitmaskTags(mMailbox, mOperationContext, mTaskCommandData.getCategories()),
            calendarItemData,
            Collections.EMPTY_LIST,
            null,
            0L
        );
      }
    }
    catch (ZimbraException e)
    {
      // On failure the error is logged, and the response has an empty server id and InvalidSyncKey
      // status. The method then returns without adding anything to the sync state.
      mobileLogHelper
          .add("Failed to add a new task for ").addAccountName()
          .addFolderName(" on list ", mSyncState.getFolderId())
          .err(e);
      new AddResponseEvent(
          new Optional<String>(), new Optional<>(mClientId),
          new Optional<>(ItemType.Tasks),
          SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);
      return;
    }

    // The server id is derived from the folder id and the new item's id. It is recorded with the
    // item's modified sequence and date so the sync state knows about the item.
    ItemId serverId = mSyncState.getFolderId().subItemId(item.getId());
    mSyncState.addItem(serverId, item.getModifiedSequence(), item.getDate());

    // The response pairs the server id with the client's own id, so the client can link its local
    // task to the stored item.
    new AddResponseEvent(
        new Optional<>(serverId.toString()),
        new Optional<>(mClientId),
        new Optional<>(ItemType.Tasks),
        SyncStatus.Success
    ).encode(writer, encoder);
  }

}
