// Stand-in for the host mail server's API (org.openzal.zal): writes an invite as a MIME message (plain text, HTML and text/calendar parts, plus the attachments of an earlier message).
package org.openzal.zal.calendar;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

public class CalendarMime
{
  private static final String CRLF = "\r\n";

  private final PlainTextToHtmlConverter mConverter;

  public CalendarMime(@NotNull PlainTextToHtmlConverter converter)
  {
    mConverter = converter;
  }

  @NotNull
  public MimeMessage createCalendarMessage(@NotNull Invite invite) throws IOException, MessagingException
  {
    return createCalendarMessage(invite, null);
  }

  /** As createCalendarMessage(invite), keeping the attachments of the given message. */
  @NotNull
  public MimeMessage createCalendarMessage(@NotNull Invite invite, @Nullable MimeMessage original)
  {
    try
    {
      MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
      message.setSubject(invite.getSubject(), "UTF-8");
      message.setSentDate(new Date(invite.getUtcLastModify()));
      if (invite.hasOrganizer() && invite.getOrganizer().getAddress() != null)
      {
        message.setFrom(new InternetAddress(invite.getOrganizer().getAddress(), invite.getOrganizer().getName(), "UTF-8"));
      }
      List<Address> recipients = new ArrayList<Address>();
      for (Attendee attendee : invite.getAttendees())
      {
        if (attendee.getAddress() != null)
        {
          recipients.add(new InternetAddress(attendee.getAddress(), attendee.getName(), "UTF-8"));
        }
      }
      if (!recipients.isEmpty())
      {
        message.setRecipients(Message.RecipientType.TO, recipients.toArray(new Address[0]));
      }

      MimeMultipart alternative = new MimeMultipart("alternative");
      MimeBodyPart text = new MimeBodyPart();
      text.setText(invite.getDescription() == null ? "" : invite.getDescription(), "UTF-8");
      alternative.addBodyPart(text);
      String html = invite.getDescriptionHtml();
      if (html == null || html.isEmpty())
      {
        html = mConverter.plainText2HTML(invite.getDescription() == null ? "" : invite.getDescription());
      }
      MimeBodyPart htmlPart = new MimeBodyPart();
      htmlPart.setText(html, "UTF-8", "html");
      alternative.addBodyPart(htmlPart);
      MimeBodyPart calendar = new MimeBodyPart();
      String method = invite.methodIsCancel() ? Invite.METHOD_CANCEL : Invite.METHOD_REQUEST;
      calendar.setText(toICalendar(invite, method), "UTF-8");
      calendar.setHeader("Content-Type", "text/calendar; charset=utf-8; method=" + method);
      alternative.addBodyPart(calendar);

      List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
      if (original != null)
      {
        collectAttachments(original, attachments);
      }
      if (attachments.isEmpty())
      {
        message.setContent(alternative);
      }
      else
      {
        MimeMultipart mixed = new MimeMultipart("mixed");
        MimeBodyPart body = new MimeBodyPart();
        body.setContent(alternative);
        mixed.addBodyPart(body);
        for (MimeBodyPart attachment : attachments)
        {
          mixed.addBodyPart(attachment);
        }
        message.setContent(mixed);
      }
      message.saveChanges();
      return message;
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("Unable to create the calendar message: " + e.getMessage(), e);
    }
    catch (IOException e)
    {
      throw new ZimbraException("Unable to create the calendar message: " + e.getMessage(), e);
    }
  }

  static boolean hasAttachments(@Nullable MimeMessage message)
  {
    if (message == null)
    {
      return false;
    }
    List<MimeBodyPart> attachments = new ArrayList<MimeBodyPart>();
    try
    {
      collectAttachments(message, attachments);
    }
    catch (Exception e)
    {
      return false;
    }
    return !attachments.isEmpty();
  }

  private static void collectAttachments(Part part, List<MimeBodyPart> attachments) throws MessagingException, IOException
  {
    Object content = part.getContent();
    if (content instanceof Multipart)
    {
      Multipart multipart = (Multipart) content;
      for (int i = 0; i < multipart.getCount(); i++)
      {
        BodyPart child = multipart.getBodyPart(i);
        if (isAttachment(child))
        {
          ByteArrayOutputStream out = new ByteArrayOutputStream();
          child.writeTo(out);
          attachments.add(new MimeBodyPart(new ByteArrayInputStream(out.toByteArray())));
        }
        else
        {
          collectAttachments(child, attachments);
        }
      }
    }
  }

  private static boolean isAttachment(Part part) throws MessagingException
  {
    return Part.ATTACHMENT.equalsIgnoreCase(part.getDisposition()) || (part.getFileName() != null && !part.isMimeType("multipart/*"));
  }

  /** The invite as a VCALENDAR object (RFC 5545). */
  @NotNull
  static String toICalendar(@NotNull Invite invite, @NotNull String method)
  {
    StringBuilder sb = new StringBuilder();
    line(sb, "BEGIN:VCALENDAR");
    line(sb, "VERSION:2.0");
    line(sb, "PRODID:-//host stand-in//calendar//EN");
    line(sb, "METHOD:" + method);
    String component = invite.isTask() ? "VTODO" : "VEVENT";
    line(sb, "BEGIN:" + component);
    line(sb, "UID:" + escape(invite.getUid()));
    line(sb, "SEQUENCE:" + invite.getSequence());
    line(sb, "DTSTAMP:" + utc(invite.getUtcLastModify()));
    if (invite.hasStartTime())
    {
      line(sb, "DTSTART" + dateValue(invite, invite.getUtcStartTime()));
    }
    if (invite.hasEndDate())
    {
      line(sb, (invite.isTask() ? "DUE" : "DTEND") + dateValue(invite, invite.getUtcEndTime()));
    }
    if (invite.hasRecurId())
    {
      line(sb, "RECURRENCE-ID:" + utc(invite.getRecurId().getExceptionStartTimeUtc()));
    }
    if (invite.getRecurrenceRule() != null)
    {
      line(sb, "RRULE:" + invite.getRecurrenceRule().toICal());
    }
    line(sb, "SUMMARY:" + escape(invite.getSubject()));
    if (invite.getLocation() != null && !invite.getLocation().isEmpty())
    {
      line(sb, "LOCATION:" + escape(invite.getLocation()));
    }
    if (invite.getDescription() != null && !invite.getDescription().isEmpty())
    {
      line(sb, "DESCRIPTION:" + escape(invite.getDescription()));
    }
    if (invite.hasOrganizer() && invite.getOrganizer().getAddress() != null)
    {
      line(sb, "ORGANIZER" + cn(invite.getOrganizer()) + ":mailto:" + invite.getOrganizer().getAddress());
    }
    for (Attendee attendee : invite.getAttendees())
    {
      line(sb, "ATTENDEE" + cn(attendee) + ";ROLE=" + role(attendee.getType()) + ";PARTSTAT=" + attendee.getStatus().toICal()
        + ":mailto:" + attendee.getAddress());
    }
    line(sb, "STATUS:" + invite.getStatus().toICal());
    if (invite.hasSensitivity())
    {
      line(sb, "CLASS:" + iCalClass(invite.getSensitivity()));
    }
    line(sb, "PRIORITY:" + invite.getPriority().toICal());
    if (invite.isTask())
    {
      line(sb, "PERCENT-COMPLETE:" + invite.getTaskPercentComplete());
      if (invite.getUtcDateCompleted() > 0)
      {
        line(sb, "COMPLETED:" + utc(invite.getUtcDateCompleted()));
      }
    }
    else
    {
      line(sb, "TRANSP:" + (invite.getFreeBusy() == FreeBusyStatus.Free ? "TRANSPARENT" : "OPAQUE"));
    }
    if (invite.hasAlarm())
    {
      line(sb, "BEGIN:VALARM");
      line(sb, "ACTION:DISPLAY");
      line(sb, "DESCRIPTION:Reminder");
      line(sb, "TRIGGER;VALUE=DATE-TIME:" + utc(invite.getUTCAlarmAbsoluteTime()));
      line(sb, "END:VALARM");
    }
    line(sb, "END:" + component);
    line(sb, "END:VCALENDAR");
    return sb.toString();
  }

  private static String dateValue(Invite invite, long utcTime)
  {
    if (invite.isAllDayEvent())
    {
      SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
      format.setTimeZone(invite.getTimezone().getTimeZone());
      return ";VALUE=DATE:" + format.format(new Date(utcTime));
    }
    return ":" + utc(utcTime);
  }

  private static String utc(long utcTime)
  {
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(utcTime));
  }

  private static String cn(Attendee attendee)
  {
    String name = attendee.getName();
    return name.isEmpty() ? "" : ";CN=\"" + name.replace("\"", "'") + "\"";
  }

  private static String role(AttendeeType type)
  {
    switch (type)
    {
      case Optional: return "OPT-PARTICIPANT";
      case Resource: return "NON-PARTICIPANT";
      default: return "REQ-PARTICIPANT";
    }
  }

  private static String iCalClass(Sensitivity sensitivity)
  {
    switch (sensitivity)
    {
      case CONFIDENTIAL: return "CONFIDENTIAL";
      case PRIVATE:
      case PERSONAL: return "PRIVATE";
      default: return "PUBLIC";
    }
  }

  private static String escape(@Nullable String text)
  {
    if (text == null)
    {
      return "";
    }
    return text.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,").replace("\r\n", "\\n").replace("\n", "\\n");
  }

  /** Appends a content line folded at 75 characters. */
  private static void line(StringBuilder sb, String line)
  {
    int start = 0;
    while (line.length() - start > 75)
    {
      sb.append(line, start, start + 75).append(CRLF).append(' ');
      start += 75;
    }
    sb.append(line.substring(start)).append(CRLF);
  }
}
