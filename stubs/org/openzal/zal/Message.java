// Stand-in for the host mail server's API (org.openzal.zal): a message (type 5); its MIME content is the item's blob.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Message extends Item
{
  private static final int FRAGMENT_LENGTH = 150;

  @Nullable private MimeMessage mMimeMessage;
  @Nullable private List<CalendarInfo> mCalendarInfos;

  public Message(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  /**
   * The message parsed from its blob.
   */
  @NotNull
  public MimeMessage getMimeMessage()
  {
    if (mMimeMessage == null)
    {
      InputStream in = getContentStream();
      try
      {
        try
        {
          mMimeMessage = new MimeMessage(MailSession.getSession(), in);
        }
        finally
        {
          in.close();
        }
      }
      catch (MessagingException e)
      {
        throw new ZimbraException("cannot parse message " + getId() + ": " + e.getMessage(), e);
      }
      catch (IOException e)
      {
        throw new ZimbraException("cannot read message " + getId() + ": " + e.getMessage(), e);
      }
    }
    return mMimeMessage;
  }

  /**
   * The thread the message belongs to: its parent, or minus its id when it stands alone.
   */
  public int getConversationId()
  {
    int parentId = getParentId();
    return parentId > 0 && parentId != getFolderId() ? parentId : -getId();
  }

  /**
   * The From header, decoded.
   */
  @NotNull
  public String getSender()
  {
    return headerOf("From");
  }

  /**
   * The recipient the message was delivered to, else its To header.
   */
  @NotNull
  public String getRecipients()
  {
    String stored = getMetadata().get("rcpt");
    if (stored != null && !stored.isEmpty())
    {
      return stored;
    }
    return headerOf("To");
  }

  @NotNull
  public String getSortRecipients()
  {
    return getRecipients().toLowerCase();
  }

  /**
   * The first characters of the text body, on one line.
   */
  @NotNull
  public String getFragment()
  {
    MPartInfo body;
    try
    {
      body = Mime.getTextBody(getMimeMessage(), false);
    }
    catch (ZimbraException e)
    {
      return "";
    }
    if (body == null)
    {
      return "";
    }
    String text = Mime.getText(body.getMimePart());
    if (body.getContentType().equalsIgnoreCase("text/html"))
    {
      text = text.replaceAll("(?s)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ");
    }
    text = text.replaceAll("\\s+", " ").trim();
    return text.length() > FRAGMENT_LENGTH ? text.substring(0, FRAGMENT_LENGTH) : text;
  }

  public boolean isUnread()
  {
    return (getFlagBitmask() & Flag.BITMASK_UNREAD) != 0 || mData.unreadCount > 0;
  }

  public boolean isFlagged()
  {
    return (getFlagBitmask() & Flag.BITMASK_FLAGGED) != 0;
  }

  /**
   * Names of the custom data sections the message holds.
   */
  @NotNull
  public List<String> getCustomDataSections()
  {
    Metadata sections = getMetadata().getMap("meta");
    if (sections == null)
    {
      return Collections.emptyList();
    }
    return new ArrayList<String>(sections.asMap().keySet());
  }

  public boolean hasCalendarItemInfos()
  {
    return !getCalendarInfos().isEmpty();
  }

  @NotNull
  public Iterator<CalendarInfo> getCalendarItemInfoIterator()
  {
    return getCalendarInfos().iterator();
  }

  /**
   * One entry per invite of the message's text/calendar parts.
   */
  @NotNull
  private List<CalendarInfo> getCalendarInfos()
  {
    if (mCalendarInfos != null)
    {
      return mCalendarInfos;
    }
    List<CalendarInfo> infos = new ArrayList<CalendarInfo>();
    if (getDigest() != null)
    {
      Account owner = mMailbox == null ? null : mMailbox.getAccount();
      for (MPartInfo part : Mime.getParts(getMimeMessage()))
      {
        if (!"text/calendar".equalsIgnoreCase(part.getContentType()))
        {
          continue;
        }
        String ics = Mime.getText(part.getMimePart());
        for (Invite invite : Invite.fromICalendar(ics, owner))
        {
          CalendarItem calendarItem = null;
          if (mMailbox != null && invite.getUid() != null)
          {
            calendarItem = mMailbox.getCalendarItemByUid(null, invite.getUid());
          }
          infos.add(new CalendarInfo(invite, calendarItem == null ? -1 : calendarItem.getId()));
        }
      }
    }
    mCalendarInfos = infos;
    return infos;
  }

  @NotNull
  private String headerOf(@NotNull String name)
  {
    try
    {
      String value = getMimeMessage().getHeader(name, ", ");
      if (value == null)
      {
        return "";
      }
      try
      {
        return MimeUtility.decodeText(MimeUtility.unfold(value));
      }
      catch (java.io.UnsupportedEncodingException e)
      {
        return value;
      }
    }
    catch (MessagingException e)
    {
      return "";
    }
    catch (ZimbraException e)
    {
      return "";
    }
  }

  public static class CalendarInfo
  {
    @NotNull private final Invite mInvite;
    private final int mCalendarItemId;

    CalendarInfo(@NotNull Invite invite, int calendarItemId)
    {
      mInvite = invite;
      mCalendarItemId = calendarItemId;
    }

    @NotNull
    public Invite getInvite()
    {
      return mInvite;
    }

    /**
     * Id of the calendar item holding the invite, -1 when none holds it.
     */
    public int getCalendarItemId()
    {
      return mCalendarItemId;
    }

    public boolean calItemCreated()
    {
      return mCalendarItemId > 0;
    }
  }
}
