/*
 * Applies a client's change to a task, which is stored as a calendar item, by rebuilding its
 * invite and saving it with setCalendarItem. execute loads the item and its default invite, and
 * reads the MIME blob when the item has a digest. genInviteList then fills the injected
 * InviteFactory from the client's TaskCommandData, falling back to the old invite field by field,
 * and creates a single task invite. When the old invite has an attachment, the blob is rewrapped
 * around the new invite so the attachment is kept. The saved item's modified sequence is then
 * recorded in the sync state. A missing item or a failed save sends the client a
 * ChangeResponseEvent with InvalidSyncKey.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEUtils;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.ChangeResponseEvent;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;
import com.jalretia.mobile.v2.as.parsers.syncutil.TaskCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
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
import org.openzal.zal.ParsedMessage;
import org.openzal.zal.calendar.Attendee;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.CalendarMime;
import org.openzal.zal.calendar.FreeBusyStatus;
import org.openzal.zal.calendar.GlobalInviteStatus;
import org.openzal.zal.calendar.ICalendarTimezone;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.calendar.MapTimeZone;
import org.openzal.zal.calendar.Priority;
import org.openzal.zal.calendar.Sensitivity;
import org.openzal.zal.exceptions.NoSuchItemException;
import org.openzal.zal.exceptions.ZimbraException;
import org.openzal.zal.lib.ZimbraVersion;

public class ChangeTaskAction
  implements Action
{
  private final Mailbox mMailbox;
  private final SyncStateWritable mSyncState;
  private final ItemId mItemId;
  private final TaskCommandData mTaskCommandData;
  private final OperationContext mOperationContext;
  /**
   * genInviteList configures this through a series of setters and then calls createTask, so every
   * setter call must happen before createTask.
   */
  private final InviteFactory mInviteFactory;
  private final UpsertTagsAction mUpsertTagsAction;
  private final MobileLogHelperFactory mMobileLogHelperFactory;
  private final DescriptionExtractor mDescriptionExtractor;

  @Inject
  public ChangeTaskAction(
    @Assisted Mailbox mailbox,
    @Assisted SyncStateWritable syncState,
    @Assisted ItemId itemId,
    @Assisted TaskCommandData taskCommandData,
    @Assisted OperationContext operationContext,
    InviteFactory inviteFactory,
    UpsertTagsAction upsertTagsAction,
    MobileLogHelperFactory mobileLogHelperFactory,
    DescriptionExtractor descriptionExtractor)
  {
    mMailbox = mailbox;
    mSyncState = syncState;
    mItemId = itemId;
    mTaskCommandData = taskCommandData;
    mOperationContext = operationContext;
    mInviteFactory = inviteFactory;
    mUpsertTagsAction = upsertTagsAction;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mDescriptionExtractor = descriptionExtractor;
  }

  @Override
  public void execute(AsWriter writer, Encoder encoder)
    throws Exception
  {
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mMailbox, mOperationContext);
    mobileLogHelper.add("Receiving changes on task ").add(mItemId.toString())
    .add(" for ").addAccountName()
    .addFolderName(" on list ", mSyncState.getFolderId()).info();

    final Item item;
    try
    {
      item = mMailbox.getItemById(mOperationContext, mItemId.getItemId(), (byte) 15);
    }
    catch (NoSuchItemException ex)
    {
      mobileLogHelper.add("Unable to find task ").add(mItemId.toString())
      .add(" for ").addAccountName()
      .addFolderName(" on list ", mSyncState.getFolderId()).err();

      // Unlike the contact and email actions, a missing task is reported to the client through a
      // change response rather than only logged.
      new ChangeResponseEvent(
        mItemId.toString(),
        new Optional<>(ItemType.Tasks),
        SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);
      return;
    }

    // oldInvite may be null. genInviteList treats null as having no previous values to fall back
    // on.
    CalendarItem calendarItem = item.toCalendarItem();
    Invite       oldInvite    = calendarItem.getDefaultInviteOrNull();

    MimeMessage   mimeMessage   = null;
    ParsedMessage parsedMessage = null;
    // The blob is read only for items with a digest. A missing blob is logged as a warning and the
    // change goes ahead without any MIME content.
    if (item.getDigest() != null)
    {
      try
      {
        mimeMessage = calendarItem.getMimeMessage();
      }
      catch (ZimbraException ex)
      {
        mobileLogHelper.add("Missing blob for task item: ").add(mItemId.toString())
        .add(" for ").addAccountName().warn();
      }
    }
    if (mimeMessage != null)
    {
      parsedMessage = new ParsedMessage(mimeMessage, mMailbox.attachmentsIndexingEnabled());
    }

    // Built before the attachment check, because the new invite is needed to rewrap the MIME
    // message below.
    List<Invite> inviteList = genInviteList(oldInvite);
    // MIME content is kept only when the old invite has an attachment. Otherwise the item is saved
    // with a null message.
    if (oldInvite == null || !oldInvite.hasAttachment())
    {
      parsedMessage = null;
    }
    if (parsedMessage != null)
    {
      try
      {
        // Wraps the old message's MIME around the new invite. If this fails, the attachment is
        // dropped and logged instead of the whole change being abandoned.
        CalendarMime calendarMime = new CalendarMime(new PlainTextParser());
        MimeMessage newMimeMessage = calendarMime.createCalendarMessage(inviteList.get(0), parsedMessage.getMimeMessage());
        parsedMessage = new ParsedMessage(newMimeMessage, mMailbox.attachmentsIndexingEnabled());
      }
      catch (Exception ex)
      {
        mobileLogHelper.add("Unable to handle the attachment of the task item ").add(mItemId.toString())
        .add(" for ").addAccountName().add(", attachment could be lost").err(ex);
        parsedMessage = null;
      }
    }

    // The first invite becomes the default and any others become exceptions. genInviteList always
    // returns one invite, so inviteList.size() - 1 is 0 and exceptionList stays empty.
    CalendarItemData      defaultInvite   = new CalendarItemData(inviteList.get(0), parsedMessage);
    List<CalendarItemData> exceptionList   = new ArrayList<>(inviteList.size() - 1);

    for (int n = 1; n < inviteList.size(); n++)
    {
      exceptionList.add(new CalendarItemData(inviteList.get(n), parsedMessage));
    }

    final Item                newItem;
    try
    {
      // On version 8 or later the tags are passed as an array built from the item's tags. Earlier
      // versions pass a bitmask derived from the item's flag bitmask. Both are merged with the
      // client's categories.
      if(ZimbraVersion.current.isAtLeast(8))
      {
        newItem = mMailbox.setCalendarItem(
          mOperationContext,
          item.getFolderId(),
          0,
          mUpsertTagsAction.getArrayTags(
            mMailbox,
            mOperationContext,
            item.getTags(),
            mTaskCommandData.getCategories()
          ),
          defaultInvite,
          exceptionList,
          null,
          0L
        );
      }
      else
      {
        newItem = mMailbox.setCalendarItem(
          mOperationContext,
          item.getFolderId(),
          0,
          mUpsertTagsAction.getBitmaskTags(
            mMailbox,
            mOperationContext,
            item.getFlagBitmask(),
            mTaskCommandData.getCategories()
          ),
          defaultInvite,
          exceptionList,
          null,
          0L
        );
      }
      // The change date is recorded here, whereas the contact and email actions record getDate.
      mSyncState.addItem(mItemId, newItem.getModifiedSequence(), newItem.getChangeDate());
    }
    catch (ZimbraException e)
    {
      mobileLogHelper.add("Unable to modify task ").add(mItemId.toString())
      .add(" for ").addAccountName()
      .addFolderName(" on list ", mSyncState.getFolderId()).err(e);
      // After a save failure the client is told InvalidSyncKey for this task, as in the
      // missing-item case.
      new ChangeResponseEvent(
        mItemId.toString(),
        new Optional<>(ItemType.Tasks),
        SyncStatus.InvalidSyncKey
      ).encode(writer, encoder);
    }
  }

  /**
   * Fills the shared invite factory from the old invite and the client data, then builds the task
   * invite. oldInvite may be null, in which case only the client data is used.
   */
  private List<Invite> genInviteList(Invite oldInvite) throws ZimbraException, ZxError
  {
    // The account time zone is given to the factory only as a time-zone map. The invite's own time
    // zone is set to UTC, matching the UTC millisecond values passed to the setters.
    ICalendarTimezone accountTimezone = mMailbox.getAccount().getAccountTimeZone();
    MapTimeZone       tzmap           = new MapTimeZone(accountTimezone);

    mInviteFactory.setTimezoneMap(tzmap);

    mInviteFactory.setTimezone(ICalendarTimezone.getUTC());

    if (oldInvite != null && oldInvite.hasRecurId())
    {
      // Only a recurrence id from the old invite sets the exception start time. The client data
      // never sets it here.
      mInviteFactory.setExceptionStartTime(oldInvite.getRecurId().getExceptionStartTimeUtc());
    }

    Attendee organizer = oldInvite == null ? null : oldInvite.getOrganizer();
    if (
      organizer != null && !ZEUtils.isBlank(organizer.getAddress())
    )
    {
      mInviteFactory.setOrganizer(organizer.getAddress(), organizer.getName());
    }

    if (oldInvite != null)
    {
      // Each change bumps the sequence by one. For example, an old sequence of 3 becomes 4.
      // Without an old invite, no sequence is set here.
      mInviteFactory.setSequence(oldInvite.getSequence() + 1);
    }

    // The start and due dates are applied only when the client sends them. There is no fallback to
    // the old invite's dates here.
    if (mTaskCommandData.getStartDate().hasValue())
    {
      mInviteFactory.setUtcDateStart(mTaskCommandData.getStartDate().getValue().getTime());
    }
    if (mTaskCommandData.getDueDate().hasValue())
    {
      mInviteFactory.setUtcDateEnd(mTaskCommandData.getDueDate().getValue().getTime());
    }

    mInviteFactory.setUtcLastModifyTime(System.currentTimeMillis());

    final String subject;

    // The client's subject wins. Otherwise the old invite's subject is used, or null when there is
    // no old invite.
    if (mTaskCommandData.getSubject().hasValue())
    {
      subject = mTaskCommandData.getSubject().getValue();
    }
    else
    {
      subject = oldInvite == null ? null : oldInvite.getSubject();
    }
    mInviteFactory.setSubject(subject);

    // Location always comes from the old invite. The client data is not consulted for it.
    mInviteFactory.setLocation(oldInvite == null ? null : oldInvite.getLocation());

    DescriptionExtractor.DescriptionContainer descriptionContainer = mDescriptionExtractor.extract(mTaskCommandData);
    // The plain and HTML descriptions fall back independently to the old invite's plain and HTML
    // text when the extractor yields no value.
    String description = descriptionContainer.getDescription().optValue(oldInvite == null ? null : oldInvite.getDescription());
    String descriptionHTML = descriptionContainer.getDescriptionHTML().optValue(oldInvite == null ? null : oldInvite.getDescriptionHtml());

    mInviteFactory.setDescription(description, descriptionHTML);

    final Priority priority;

    if (mTaskCommandData.getImportance().hasValue())
    {
      priority = mTaskCommandData.getImportance().getValue();
    }
    else
    {
      priority = oldInvite == null ? null : oldInvite.getPriority();
    }
    mInviteFactory.setPriority(priority);

    // The UID is carried over from the old invite, or null when there is none.
    mInviteFactory.setUid(oldInvite == null ? null : oldInvite.getUid());

    // A reminder is set only when reminderSet is true and a reminder time is present. A false or
    // absent reminderSet does not clear anything here.
    if (
      mTaskCommandData.getReminderSet().hasValue() &&
      mTaskCommandData.getReminderSet().getValue() &&
      mTaskCommandData.getReminderTime().hasValue()
    )
    {
      mInviteFactory.setReminderTime(mTaskCommandData.getReminderTime().getValue().getTime());
    }

    // Complete=true sets 100% and TASK_COMPLETED, with a completion time only if one is given.
    // Anything else, including an absent flag, resets the task to 0% and APPOINTMENT_NEED_ACTION,
    // whatever percentage the old invite held.
    if (mTaskCommandData.getComplete().hasValue() && mTaskCommandData.getComplete().getValue())
    {
      mInviteFactory.setTaskPercentageCompleted(100);
      mInviteFactory.setStatus(GlobalInviteStatus.TASK_COMPLETED);
      if (mTaskCommandData.getDateCompleted().hasValue())
      {
        mInviteFactory.setUtcTaskCompletedTime(mTaskCommandData.getDateCompleted().getValue().getTime());
      }
    }
    else
    {
      mInviteFactory.setTaskPercentageCompleted(0);
      mInviteFactory.setStatus(GlobalInviteStatus.APPOINTMENT_NEED_ACTION);
    }

    // These values are fixed on every change, whatever the old invite held; sensitivity is the
    // client's, PUBLIC when absent.
    mInviteFactory.setFreeBusyStatus(FreeBusyStatus.Free);
    mInviteFactory.setAttendeeList(Collections.<Attendee>emptyList());
    mInviteFactory.setSensitivity(mTaskCommandData.getSensitivity().hasValue() ? mTaskCommandData.getSensitivity().getValue() : Sensitivity.PUBLIC);

    // Reads everything configured on the factory above. Its result is the only invite in the list.
    Invite invite = mInviteFactory.createTask(mMailbox);

    ArrayList<Invite> inviteList = new ArrayList<>();
    inviteList.add(invite);
    return inviteList;
  }
}
