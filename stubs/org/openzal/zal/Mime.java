// Stand-in for the host mail server's API (org.openzal.zal): MIME helpers over javax.mail (part trees, text bodies, uuencode expansion).
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Mime
{
  private static final Pattern sUuencodeBegin = Pattern.compile("(?m)^begin [0-7]{3,4} ([^\\r\\n]+)\\r?$");

  /**
   * The MIME tree of the message, depth first: the message itself (part 0), the parts of each multipart (1..n) and
   * the message inside each message/rfc822 part (0).
   */
  @NotNull
  public static List<MPartInfo> getParts(@NotNull MimeMessage message)
  {
    List<MPartInfo> parts = new ArrayList<MPartInfo>();
    try
    {
      collect(message, null, 0, parts);
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("cannot parse the MIME structure: " + e.getMessage(), e);
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot read the MIME structure: " + e.getMessage(), e);
    }
    return parts;
  }

  private static void collect(@NotNull MimePart part, @Nullable MPartInfo parent, int partNum,
                              @NotNull List<MPartInfo> parts) throws MessagingException, IOException
  {
    MPartInfo info = new MPartInfo(part, parent, partNum);
    parts.add(info);
    if (info.isMultipart())
    {
      Multipart multipart = getMultipartContent(part, part.getContentType());
      for (int i = 0; i < multipart.getCount(); i++)
      {
        BodyPart child = multipart.getBodyPart(i);
        if (child instanceof MimePart)
        {
          collect((MimePart) child, info, i + 1, parts);
        }
      }
    }
    else if (info.isMessage())
    {
      Object content = part.getContent();
      if (content instanceof MimeMessage)
      {
        collect((MimeMessage) content, info, 0, parts);
      }
      else if (content instanceof InputStream)
      {
        collect(new MimeMessage(MailSession.getSession(), (InputStream) content), info, 0, parts);
      }
    }
  }

  /**
   * The multipart content of the part; a body whose structure javax.mail cannot take as Multipart is parsed again
   * from its raw bytes with the given content type.
   */
  @NotNull
  public static MimeMultipart getMultipartContent(@NotNull MimePart part, @Nullable String contentType)
    throws MessagingException, IOException
  {
    Object content = part.getContent();
    if (content instanceof MimeMultipart)
    {
      return (MimeMultipart) content;
    }
    String type = contentType == null ? part.getContentType() : contentType;
    InputStream raw = part instanceof MimeMessage ? ((MimeMessage) part).getRawInputStream()
      : ((MimeBodyPart) part).getRawInputStream();
    return new MimeMultipart(new ByteArrayDataSource(raw, type));
  }

  /**
   * The part with the dotted id ("1", "2.1"), "" or "0" for the message itself; else the part whose Content-ID is
   * the given value; null when there is none.
   */
  @Nullable
  public static MimePart getMimePart(@NotNull MimeMessage message, @NotNull String partId)
    throws MessagingException, IOException
  {
    String id = partId.trim();
    if (id.isEmpty() || id.equals("0"))
    {
      return message;
    }
    if (id.matches("\\d+(\\.\\d+)*"))
    {
      MimePart current = message;
      for (String step : id.split("\\."))
      {
        current = child(current, Integer.parseInt(step));
        if (current == null)
        {
          break;
        }
      }
      if (current != null)
      {
        return current;
      }
    }
    String wanted = id.replaceAll("[<>]", "");
    for (MPartInfo info : getParts(message))
    {
      String contentId = info.getContentID();
      if (contentId != null && contentId.replaceAll("[<>]", "").equals(wanted))
      {
        return info.getMimePart();
      }
    }
    return null;
  }

  @Nullable
  private static MimePart child(@NotNull MimePart part, int index) throws MessagingException, IOException
  {
    MimePart container = part;
    if (isType(container, "message/rfc822"))
    {
      Object content = container.getContent();
      if (!(content instanceof MimeMessage))
      {
        return null;
      }
      container = (MimeMessage) content;
    }
    if (!isType(container, "multipart/"))
    {
      return index == 1 ? container : null;
    }
    MimeMultipart multipart = getMultipartContent(container, container.getContentType());
    if (index < 1 || index > multipart.getCount())
    {
      return null;
    }
    BodyPart child = multipart.getBodyPart(index - 1);
    return child instanceof MimePart ? (MimePart) child : null;
  }

  private static boolean isType(@NotNull Part part, @NotNull String prefix) throws MessagingException
  {
    String type = part.getContentType();
    return type != null && type.toLowerCase().startsWith(prefix);
  }

  /**
   * The part that carries the message's text: the first text/plain (or text/html when html is preferred) that is not
   * an attachment, taking the preferred alternative of a multipart/alternative; null when the message has no text.
   */
  @Nullable
  public static MPartInfo getTextBody(@NotNull MimeMessage message, boolean preferHtml)
  {
    List<MPartInfo> parts = getParts(message);
    return findBody(parts.get(0), preferHtml);
  }

  @Nullable
  private static MPartInfo findBody(@NotNull MPartInfo part, boolean preferHtml)
  {
    if (part.isMultipart())
    {
      if (part.getContentType().equals("multipart/alternative"))
      {
        MPartInfo fallback = null;
        for (MPartInfo child : part.getChildren())
        {
          MPartInfo body = findBody(child, preferHtml);
          if (body == null)
          {
            continue;
          }
          boolean html = body.getContentType().equals("text/html");
          if (html == preferHtml)
          {
            return body;
          }
          if (fallback == null)
          {
            fallback = body;
          }
        }
        return fallback;
      }
      for (MPartInfo child : part.getChildren())
      {
        MPartInfo body = findBody(child, preferHtml);
        if (body != null)
        {
          return body;
        }
      }
      return null;
    }
    if (part.getDisposition().equals("attachment") || (part.getParent() != null && part.getFilename() != null))
    {
      return null;
    }
    String type = part.getContentType();
    return type.equals("text/plain") || type.equals("text/html") ? part : null;
  }

  /**
   * The text of a text part, decoded with its charset (UTF-8 when it names none or one the JVM lacks).
   */
  @NotNull
  public static String getText(@NotNull MimePart part)
  {
    try
    {
      String charset = null;
      String type = part.getContentType();
      if (type != null)
      {
        charset = new ContentType(type).getParameter("charset");
      }
      if (charset == null || !java.nio.charset.Charset.isSupported(MimeUtility.javaCharset(charset)))
      {
        charset = "UTF-8";
      }
      InputStream in = part.getInputStream();
      try
      {
        return new String(Item.readAll(in), MimeUtility.javaCharset(charset));
      }
      finally
      {
        in.close();
      }
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("cannot read a text part: " + e.getMessage(), e);
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot read a text part: " + e.getMessage(), e);
    }
  }

  /**
   * The subject, decoded; "" when the message has none.
   */
  @NotNull
  public static String getSubject(@NotNull MimeMessage message)
  {
    try
    {
      String subject = message.getSubject();
      return subject == null ? "" : subject;
    }
    catch (MessagingException e)
    {
      try
      {
        String raw = message.getHeader("Subject", null);
        return raw == null ? "" : raw;
      }
      catch (MessagingException e2)
      {
        return "";
      }
    }
  }

  /**
   * A new message of the session that keeps the Message-ID it has when saved, making one only when it has none.
   */
  @NotNull
  public static MimeMessage buildFixedMimeMessage(@Nullable Session session)
  {
    return new FixedMimeMessage(session == null ? MailSession.getSession() : session);
  }

  /**
   * The message with the uuencoded files of its text body turned into attachment parts; the message itself when its
   * body holds none.
   */
  @NotNull
  public static MimeMessage expandMessage(@NotNull MimeMessage message)
  {
    try
    {
      MPartInfo body = getTextBody(message, false);
      if (body == null || !body.getContentType().equals("text/plain") || body.getParent() != null)
      {
        return message;
      }
      String text = getText(body.getMimePart());
      Matcher begin = sUuencodeBegin.matcher(text);
      if (!begin.find())
      {
        return message;
      }
      MimeMultipart multipart = new MimeMultipart("mixed");
      StringBuilder remainingText = new StringBuilder();
      int position = 0;
      do
      {
        int end = text.indexOf("\nend", begin.end());
        if (end < 0)
        {
          break;
        }
        byte[] file = uudecode(text.substring(begin.end(), end));
        remainingText.append(text, position, begin.start());
        MimeBodyPart attachment = new MimeBodyPart();
        String filename = begin.group(1).trim();
        attachment.setDataHandler(new DataHandler(new ByteArrayDataSource(file, contentTypeOf(filename))));
        attachment.setFileName(filename);
        attachment.setDisposition(Part.ATTACHMENT);
        multipart.addBodyPart(attachment);
        position = end + 4;
        while (position < text.length() && (text.charAt(position) == '\r' || text.charAt(position) == '\n'))
        {
          position++;
        }
      }
      while (begin.find(position));
      if (multipart.getCount() == 0)
      {
        return message;
      }
      remainingText.append(text.substring(position));
      MimeBodyPart textPart = new MimeBodyPart();
      textPart.setText(remainingText.toString(), "utf-8");
      multipart.addBodyPart(textPart, 0);

      MimeMessage expanded = new FixedMimeMessage(message);
      expanded.setContent(multipart);
      expanded.saveChanges();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      expanded.writeTo(out);
      return new MimeMessage(MailSession.getSession(), new ByteArrayInputStream(out.toByteArray()));
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("cannot expand the message: " + e.getMessage(), e);
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot expand the message: " + e.getMessage(), e);
    }
  }

  @NotNull
  private static String contentTypeOf(@NotNull String filename)
  {
    String type = java.net.URLConnection.guessContentTypeFromName(filename);
    return type == null ? "application/octet-stream" : type;
  }

  @NotNull
  private static byte[] uudecode(@NotNull String encoded) throws IOException
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    for (String line : encoded.split("\r?\n"))
    {
      if (line.isEmpty())
      {
        continue;
      }
      int length = (line.charAt(0) - ' ') & 0x3F;
      if (length == 0)
      {
        continue;
      }
      int written = 0;
      for (int i = 1; i < line.length() && written < length; i += 4)
      {
        int[] c = new int[4];
        for (int j = 0; j < 4; j++)
        {
          c[j] = i + j < line.length() ? (line.charAt(i + j) - ' ') & 0x3F : 0;
        }
        int[] b = {(c[0] << 2) | (c[1] >> 4), ((c[1] & 0xF) << 4) | (c[2] >> 2), ((c[2] & 0x3) << 6) | c[3]};
        for (int j = 0; j < 3 && written < length; j++)
        {
          out.write(b[j] & 0xFF);
          written++;
        }
      }
    }
    return out.toByteArray();
  }

  private static class FixedMimeMessage extends MimeMessage
  {
    FixedMimeMessage(@NotNull Session session)
    {
      super(session);
    }

    FixedMimeMessage(@NotNull MimeMessage source) throws MessagingException
    {
      super(source);
    }

    @Override
    protected void updateMessageID() throws MessagingException
    {
      if (getHeader("Message-ID") == null)
      {
        super.updateMessageID();
      }
    }
  }
}
