/*
 * Rewrites the sequence number of a calendar invite carried in a multipart message so it matches
 * the invite stored in the account's mailbox. fix finds the first direct child part whose content
 * type starts with text/calendar and looks up the mailbox for the context's account. fixSequence
 * then parses that part, replaces its event sequence with the stored one and puts the part back at
 * the same index. On any exception fix returns the message it was given, logging everything except
 * NoSuchCalendarException.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.calendar.CalendarEvent;
import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.engine.utils.mime.MimeFixer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.openzal.zal.CalendarItem;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.Utils;
import org.openzal.zal.calendar.Invite;
import org.openzal.zal.calendar.RecurrenceId;
import org.openzal.zal.exceptions.NoSuchCalendarException;

public class CalendarSequenceMimeFixer implements MimeFixer
{
  private final MailboxManager mMailboxManager;

  @Inject
  public CalendarSequenceMimeFixer(MailboxManager mailboxManager)
  {
    mMailboxManager = mailboxManager;
  }

  @Override
  public MimeMessage fix(
    Context context,
    MimeMessage mimeMessage)
  {
    try
    {
      // A result of -1 means the content is not a MimeMultipart or has no calendar part among its
      // direct children, so the message is returned as it came.
      int calendarIndex = getCalendarPartIndex(mimeMessage);
      if( getCalendarPartIndex(mimeMessage) > -1 )
      {
        Mailbox mailbox = mMailboxManager.getMailboxByAccount(context.getAccount());
        return fixSequence(mimeMessage, calendarIndex, mailbox);
      }
    }
    catch (NoSuchCalendarException e)
    {
      // no way to fix it
    }
    catch (Exception e)
    {
      ZELog.mobile.err("Unable to fix calendar invite: " + Utils.exceptionToString(e));
      // no way to fix it
    }
    return mimeMessage;
  }

  private int getCalendarPartIndex(MimeMessage mimeMessage)
      throws IOException, MessagingException
  {
    Object content = mimeMessage.getContent();
    if( content instanceof MimeMultipart)
    {
      MimeMultipart mimeMultipart = (MimeMultipart) content;
      // Only the top level of the multipart is searched: nested multiparts are not entered, and
      // the first match wins.
      for( int i = 0; i < mimeMultipart.getCount(); i++ )
      {
        BodyPart part = mimeMultipart.getBodyPart(i);
        if (part.getContentType().startsWith("text/calendar"))
        {
          return i;
        }
      }
    }
    return -1;
  }

  private MimeMessage fixSequence(
    MimeMessage mime,
    int calendarIndex,
    Mailbox mailbox)
    throws IOException, MessagingException
  {
    MimeMultipart mimeMultipart = (MimeMultipart) mime.getContent();
    BodyPart calendarPart = mimeMultipart.getBodyPart(calendarIndex);
    fixPart(calendarPart, mailbox);
    // The edited part is removed and re-added at the same index, so it keeps its original position
    // among the other parts.
    mimeMultipart.removeBodyPart(calendarIndex);
    mimeMultipart.addBodyPart(calendarPart, calendarIndex);

    return mime;
  }

  private BodyPart fixPart(
    BodyPart part,
    Mailbox mailbox)
      throws IOException, MessagingException
  {
    String contentType = part.getContentType();

    Object mimeContent = part.getContent();

    InputStream inputStream;
    // Content may come back as a stream or as a String. A String is turned back into bytes using
    // the charset declared in the part's own Content-Type.
    if (mimeContent instanceof InputStream) {
        inputStream = (InputStream) mimeContent;
    }
    else {
        inputStream = new ByteArrayInputStream(
                ((String) mimeContent).getBytes(getCharset(part)));
    }

    Calendar calendar = new Calendar(inputStream);
    // Only a calendar with exactly one event is edited. Zero or several events leave the part as
    // it was.
    if( calendar.getEvents().size() != 1 )
    {
      return part;
    }

    CalendarEvent event = calendar.getEvents().get(0);
    String uid = event.getUid();
    RecurrenceId recurrenceId = event.getRecurrenceId();
    // The stored invite's sequence replaces the incoming one. When the stored item has no invite
    // for this recurrence id, the sequence becomes 0.
    int sequence = getSequence(mailbox, uid, recurrenceId);

    event.setSequence(sequence);
    calendar.setEvent(event);

    // The content is written back as text under the original Content-Type value, charset parameter
    // included.
    part.setContent(calendar.toString(), contentType);
    return part;
  }

  /**
   * Example: "text/calendar; charset=\"ISO-8859-1\"; method=REQUEST" yields ISO-8859-1, and a type
   * without "charset=" falls back to UTF-8. The search is case-sensitive, so "Charset=" is not
   * found.
   */
  private String getCharset(BodyPart part)
      throws MessagingException
  {
    String contentType = part.getContentType();
    String charsetPrefix = "charset=";
    int idx = contentType.indexOf(charsetPrefix);
    if( idx != -1 )
    {
      String charset = contentType.substring(idx + charsetPrefix.length());
      // drop any following parameters and surrounding quotes
      int end = charset.indexOf(';');
      if( end != -1 )
      {
        charset = charset.substring(0, end);
      }
      return charset.trim().replace("\"", "");
    }
    else
    {
      return "UTF-8";
    }
  }

  private int getSequence(Mailbox mailbox, String uid, RecurrenceId recurrenceId)
  {
    CalendarItem item = mailbox.getCalendarItemByUid(
      mailbox.newOperationContext(), uid);
    Invite invite = item.getInvite(recurrenceId);
    return invite == null ? 0 : invite.getSequence();
  }
}
