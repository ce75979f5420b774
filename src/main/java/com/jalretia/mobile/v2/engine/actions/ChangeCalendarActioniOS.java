/*
 * Applies a client's change to a calendar item, with its own rule for filling the start and end
 * times that the client leaves out. Everything else is inherited from ChangeCalendarAction, and
 * only updateTime is overridden. The injected constructor hands the second constructor an
 * ActualClock. The second constructor lets a caller supply any Clock, and that clock gives "now"
 * when neither the client nor the old invite provides a time.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.syncutil.CalendarCommandData;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.DescriptionExtractor;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.UpsertTagsAction;
import com.jalretia.mobile.v2.engine.html.PlainTextParser;
import com.jalretia.mobile.v2.engine.syncstate.SyncStateWritable;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.openzal.zal.Mailbox;
import org.openzal.zal.OperationContext;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.InviteFactory;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class ChangeCalendarActioniOS extends ChangeCalendarAction
{
  /**
   * Read only in updateTime, and only to fill the last-resort start or end.
   */
  private final Clock mClock;

  @Inject
  public ChangeCalendarActioniOS(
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
    this(
      mailbox,
      syncState,
      itemId,
      appointmentData,
      operationContext,
      mobileLogHelperFactory,
      plainTextParser,
      upsertTagsAction,
      new ActualClock(),
      descriptionExtractor
    );
  }

  public ChangeCalendarActioniOS(
    @Assisted Mailbox mailbox,
    @Assisted SyncStateWritable syncState,
    @Assisted ItemId itemId,
    @Assisted CalendarCommandData appointmentData,
    @Assisted OperationContext operationContext,
    MobileLogHelperFactory mobileLogHelperFactory,
    PlainTextParser plainTextParser,
    UpsertTagsAction upsertTagsAction,
    Clock clock,
    DescriptionExtractor descriptionExtractor)
  {
    super(
      mailbox,
      syncState,
      itemId,
      appointmentData,
      operationContext,
      mobileLogHelperFactory,
      plainTextParser,
      upsertTagsAction,
      descriptionExtractor
    );
    this.mClock = clock;
  }

  /**
   * Resolves the start and the end separately, each in this order: the client's value, then the
   * old invite's, then dtStamp, then the clock. As a result the start can come from the client
   * while the end comes from dtStamp.
   */
  @Override
  protected void updateTime(
    InviteFactory inviteFactory,
    Optional<Date> dtStamp, Optional<Date> startTime, Optional<Date> endTime,
    Invite oldInvite)
  {
    // Read once, before the branches, so that both fallbacks use the same instant even when only
    // one of them needs it.
    long time = mClock.now();

    if(startTime.hasValue())
    {
      inviteFactory.setUtcDateStart(startTime.getValue().getTime());
    }
    else if (oldInvite.hasStartTime())
    {
      inviteFactory.setUtcDateStart(oldInvite.getUtcStartTime());
    }
    else if(dtStamp.hasValue())
    {
      inviteFactory.setUtcDateStart(dtStamp.getValue().getTime());
    }
    else
    {
      inviteFactory.setUtcDateStart(time);
    }

    if(endTime.hasValue())
    {
      inviteFactory.setUtcDateEnd(endTime.getValue().getTime());
    }
    else if (oldInvite.hasEndDate())
    {
      inviteFactory.setUtcDateEnd(oldInvite.getUtcEndTime());
    }
    else if(dtStamp.hasValue())
    {
      // With no end from the client or the old invite, the end is dtStamp plus 30 minutes. For
      // example, a dtStamp of 10:00 gives an end of 10:30.
      inviteFactory.setUtcDateEnd(dtStamp.getValue().getTime() + TimeUnit.MINUTES.toMillis(30));
    }
    else
    {
      inviteFactory.setUtcDateEnd(time + TimeUnit.MINUTES.toMillis(30));
    }
  }
}
