/*
 * Forces charset=utf-8 on the Content-Type of a message and of its text part, then saves the
 * message so its headers are regenerated. Any failure is logged at debug level and otherwise
 * ignored.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.jalretia.lib.log.ZELog;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.ParseException;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.MPartInfo;
import org.openzal.zal.Mime;
import org.openzal.zal.Utils;

public class MimeMessageEncodingFixer
{

  public void fixMimeMessageAndMimePart(@NotNull MimeMessage originalMessage,@NotNull MimePart mimePart)
  {
    try
    {
      String currentContentType = originalMessage.getContentType();
      if (currentContentType != null )
      {
          originalMessage.setHeader("Content-Type", createNewContentType(currentContentType));
      }
      // When the given part is a multipart, the message's text body found by Mime.getTextBody is
      // edited instead.
      if (mimePart.getContentType().toLowerCase().startsWith("multipart/"))
      {
        MPartInfo info = Mime.getTextBody(originalMessage, false);
        mimePart = info.getMimePart();
      }
      currentContentType = mimePart.getContentType();
      if (currentContentType != null)
      {
        mimePart.setHeader("Content-Type", createNewContentType(currentContentType));
      }
      originalMessage.saveChanges();
    }
    catch (Exception e)
    {
      ZELog.mobile.debug(Utils.exceptionToString(e));
    }
  }

  public String createNewContentType(String content)
  {
    String lowercaseContent = content.toLowerCase();
    // Multipart and non-text types are returned as given. "text/html; charset=iso-8859-1" becomes
    // "text/html; charset=utf-8", and a text type that cannot be parsed becomes "text/plain;
    // charset=utf-8".
    if (!lowercaseContent.startsWith("multipart/") && lowercaseContent.contains("text"))
    {
      try
      {
        ContentType contentType = new ContentType(content);
        contentType.setParameter("charset", "utf-8");
        return contentType.toString();
      }
      catch (ParseException e)
      {
        return "text/plain; charset=utf-8";
      }
    }
    return content;
  }
}
