/*
 * Finds every text/calendar part anywhere in one MIME message and parses them into Calendar
 * objects. hasCalendar must be called first: it walks the message once with a MimeVisitor and
 * caches the matching parts. getCalendar and getCalendars only read that cache, so before it is
 * filled they return null or an empty list.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.calendar.Calendar;
import com.jalretia.lib.log.ZELog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Utils;

public class MimeCalendarExtractor
{
  private final MimeMessage  mMime;
  /**
   * Null means not yet scanned. After a scan it holds a list, possibly empty, that stays set even
   * if the walk failed partway, so no second scan happens.
   */
  private       List<Part>   mParts;

  @Inject
  public MimeCalendarExtractor(
    @Assisted MimeMessage mime)
  {
    mMime = mime;
    mParts = null;
  }

  public boolean hasCalendar()
    throws MessagingException
  {
    if (mParts == null)
      extractCalendarPart();

    return (mParts != null && !mParts.isEmpty());
  }

  //If at least one calendar is available, return the first one
  @Deprecated public Calendar getCalendar()
  {
    if (mParts != null && !mParts.isEmpty())
    {
      return toCalendarPart(mParts.get(0));
    }
    else return null;
  }

  /**
   * String content is read back as UTF-8 bytes whatever charset the part declares. Messaging or
   * I/O failures give null.
   */
  public static Calendar toCalendarPart(final Part bp)
  {
    if (bp != null)
    {
      try
      {
        final InputStream in;
        final Object content = bp.getContent();

        if(content == null)
          return null;

        if (content instanceof  String)
        {
          in = new ByteArrayInputStream(((String)content).getBytes("UTF-8"));
        }
        else
        {
          in = (InputStream) content;
        }

        return new Calendar(in);
      }
      catch (IOException e)
      {
      }
      catch (MessagingException e)
      {
      }
    }
    return null;
  }

  public List<Calendar> getCalendars()
  {
    final List<Calendar> calendars = new ArrayList<Calendar>();
    if (mParts != null)
    {
      for (final Part bp : mParts)
      {
        // Parts that fail to parse are skipped, so the list can be shorter than the number of
        // calendar parts found.
        final Calendar cal = toCalendarPart(bp);
        if (cal != null)
        {
          calendars.add(cal);
        }
      }
    }
    return calendars;
  }

  public Part getCalendarPart()
  {
    return null;
  }

  private void extractCalendarPart()
  {
    try {
      mParts = new ArrayList<Part>();
      final MimeVisitor mimeVisitor = new MimeVisitor(new MimeVisit()
      {
        public void visit(Part part, String ct, int i)
        {
          // This is a case-sensitive prefix test on the content type the visitor passes in.
          if (ct.startsWith("text/calendar"))
            mParts.add(part);
        }

        @Override
        public void visitNode(String ct, int i) {
          //do nothing
        }
      });
      mimeVisitor.visit(mMime);
    }
    catch (MessagingException ex) {
      ZELog.mobile.warn("Cannot extract ICalendar from MIME message: " + ex.getMessage());
      ZELog.mobile.debug(Utils.exceptionToString(ex));
    }
    catch (IOException ex) {
      ZELog.mobile.warn("Cannot extract ICalendar from MIME message: " + ex.getMessage());
      ZELog.mobile.debug(Utils.exceptionToString(ex));
    }
  }
}
