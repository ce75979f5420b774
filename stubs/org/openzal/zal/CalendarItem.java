// Stand-in for the host mail server's API (org.openzal.zal): an appointment or task item; its invites live in the item's metadata ("inv0" the default invite, "inv1"... its exceptions).
package org.openzal.zal;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.CalendarItemData;
import org.openzal.zal.calendar.CalendarMime;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.PlainTextToHtmlConverter;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.ZimbraException;

public class CalendarItem extends Item
{
  private final List<Invite> mInvites;

  public CalendarItem(Mailbox mailbox, Item.UnderlyingData data)
  {
    super(mailbox, data);
    mInvites = Collections.unmodifiableList(decodeInvites(data.metadata));
    Account owner = mailbox == null ? null : mailbox.getAccount();
    String[] tags = getTags();
    List<String> tagList = tags == null ? new ArrayList<String>() : Arrays.asList(tags);
    for (Invite invite : mInvites)
    {
      invite.setOwner(owner, getId(), tagList);
      invite.setSeries(mInvites);
    }
  }

  @NotNull
  private static List<Invite> decodeInvites(@Nullable String metadata)
  {
    if (metadata == null || metadata.isEmpty())
    {
      return new ArrayList<Invite>();
    }
    return CalendarItemData.fromMetadata(Utils.decode(metadata));
  }

  /** The metadata column of a calendar item holding these invites. */
  @NotNull
  public static String encodeMetadata(@NotNull CalendarItemData defaultInvite, @Nullable List<CalendarItemData> exceptions)
  {
    Map<String, Object> map = CalendarItemData.toMetadata(defaultInvite, exceptions);
    return Utils.encode(map);
  }

  @NotNull
  public List<Invite> getInvites()
  {
    return mInvites;
  }

  /** The invite of the series (the one without a recurrence id), else the first one. */
  @Nullable
  public Invite getDefaultInviteOrNull()
  {
    for (Invite invite : mInvites)
    {
      if (!invite.hasRecurId())
      {
        return invite;
      }
    }
    return mInvites.isEmpty() ? null : mInvites.get(0);
  }

  @Nullable
  public Invite getInvite(@Nullable RecurrenceId recurrenceId)
  {
    for (Invite invite : mInvites)
    {
      if (recurrenceId == null ? !invite.hasRecurId() : recurrenceId.equals(invite.getRecurId()))
      {
        return invite;
      }
    }
    return null;
  }

  public long getStartTime()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite == null ? 0L : invite.getUtcStartTime();
  }

  public long getEndTime()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite == null ? 0L : invite.getUtcEndTime();
  }

  public boolean isRecurring()
  {
    Invite invite = getDefaultInviteOrNull();
    return invite != null && invite.isRecurrence();
  }

  /** The stored MIME message of the item; ZimbraException when the item has no readable blob. */
  @NotNull
  public MimeMessage getMimeMessage()
  {
    if (getDigest() == null)
    {
      throw new ZimbraException("Calendar item " + getId() + " has no blob");
    }
    try
    {
      InputStream in = getContentStream();
      try
      {
        return new MimeMessage(Session.getInstance(new Properties()), in);
      }
      finally
      {
        in.close();
      }
    }
    catch (ZimbraException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new ZimbraException("Unable to read the blob of calendar item " + getId() + ": " + e.getMessage(), e);
    }
  }

  /**
   * The message to store with an invite: the invite written as MIME, keeping the attachments of the
   * given message; null when there is no message.
   */
  @Nullable
  public ParsedMessage getParsedMessage(
    @NotNull PlainTextToHtmlConverter converter,
    @NotNull Mailbox mailbox,
    @Nullable MimeMessage mimeMessage,
    @NotNull Invite invite
  )
  {
    if (mimeMessage == null)
    {
      return null;
    }
    MimeMessage message = new CalendarMime(converter).createCalendarMessage(invite, mimeMessage);
    return new ParsedMessage(message, mailbox.attachmentsIndexingEnabled());
  }

  /**
   * Sets the participation status of the attendee matching the account on the instance (or the series
   * when the instance has no invite of its own) and stores the item again.
   */
  public void updatePartStat(
    @NotNull PlainTextToHtmlConverter converter,
    @NotNull Account account,
    @NotNull String partStat,
    @Nullable RecurrenceId recurrenceId,
    long utcTime
  )
  {
    Invite target = recurrenceId == null ? null : getInvite(recurrenceId);
    if (target == null)
    {
      target = getDefaultInviteOrNull();
    }
    if (target == null)
    {
      throw new ZimbraException("Calendar item " + getId() + " has no invite");
    }
    target.setPartStat(account, AttendeeInviteStatus.fromICal(partStat), utcTime);

    Mailbox mailbox = getMailbox();
    MimeMessage mimeMessage = null;
    if (getDigest() != null)
    {
      mimeMessage = getMimeMessage();
    }
    Invite defaultInvite = getDefaultInviteOrNull();
    List<CalendarItemData> exceptions = new ArrayList<CalendarItemData>();
    for (Invite invite : mInvites)
    {
      if (invite != defaultInvite)
      {
        exceptions.add(new CalendarItemData(invite, getParsedMessage(converter, mailbox, mimeMessage, invite)));
      }
    }
    mailbox.setCalendarItem(
      new OperationContext(mailbox.getAccount()),
      getFolderId(),
      getFlagBitmask(),
      getTags(),
      new CalendarItemData(defaultInvite, getParsedMessage(converter, mailbox, mimeMessage, defaultInvite)),
      exceptions,
      null,
      0L
    );
  }
}
