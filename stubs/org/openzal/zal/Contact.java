// Stand-in for the host mail server's API (org.openzal.zal): a contact (type 6); fields in the metadata ("fields"), attachments in the blob.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class Contact extends Item
{
  private static final Pattern sEmailField = Pattern.compile("(email|workEmail|homeEmail)\\d*");

  public Contact(@Nullable Mailbox mailbox, @NotNull Item.UnderlyingData data)
  {
    super(mailbox, data);
  }

  @NotNull
  public Map<String, String> getFields()
  {
    Map<String, String> fields = new LinkedHashMap<String, String>();
    Metadata stored = getMetadata().getMap("fields");
    if (stored != null)
    {
      for (Map.Entry<String, Object> entry : stored.asMap().entrySet())
      {
        if (entry.getValue() != null)
        {
          fields.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
      }
    }
    return fields;
  }

  @NotNull
  public Map<String, String> getAllFields()
  {
    return getFields();
  }

  @Nullable
  public String get(@NotNull String field)
  {
    return getFields().get(field);
  }

  /**
   * Values of the e-mail fields (email, email2, workEmail1, ...), in field order.
   */
  @NotNull
  public List<String> getEmailAddresses()
  {
    List<String> addresses = new ArrayList<String>();
    for (Map.Entry<String, String> field : getFields().entrySet())
    {
      if (sEmailField.matcher(field.getKey()).matches() && !field.getValue().trim().isEmpty())
      {
        addresses.add(field.getValue().trim());
      }
    }
    return addresses;
  }

  /**
   * The name shown for the contact: fileAs / full name, else first and last name, else company, else first e-mail.
   */
  @NotNull
  @Override
  public String getName()
  {
    Map<String, String> fields = getFields();
    for (String key : new String[]{"fileAs", "fullName"})
    {
      String value = fields.get(key);
      if (value != null && !value.trim().isEmpty() && !value.matches("\\d+"))
      {
        return value.trim();
      }
    }
    StringBuilder sb = new StringBuilder();
    for (String key : new String[]{"firstName", "middleName", "lastName"})
    {
      String value = fields.get(key);
      if (value != null && !value.trim().isEmpty())
      {
        sb.append(sb.length() == 0 ? "" : " ").append(value.trim());
      }
    }
    if (sb.length() > 0)
    {
      return sb.toString();
    }
    String company = fields.get("company");
    if (company != null && !company.trim().isEmpty())
    {
      return company.trim();
    }
    List<String> emails = getEmailAddresses();
    if (!emails.isEmpty())
    {
      return emails.get(0);
    }
    String subject = mData.subject;
    return subject == null ? "" : subject;
  }

  /**
   * The name the contacts are sorted by: last name first.
   */
  @NotNull
  public String getSortName()
  {
    Map<String, String> fields = getFields();
    String last = fields.get("lastName");
    String first = fields.get("firstName");
    if ((last != null && !last.trim().isEmpty()) || (first != null && !first.trim().isEmpty()))
    {
      String sort = (last == null ? "" : last.trim()) + (first == null || first.trim().isEmpty() ? "" : ", " + first.trim());
      return sort.toLowerCase();
    }
    return getName().toLowerCase();
  }

  /**
   * The attachments kept in the contact's blob (none when it has no blob).
   */
  @NotNull
  public List<ContactAttachment> getAttachments()
  {
    if (getDigest() == null)
    {
      return Collections.emptyList();
    }
    InputStream in = getContentStream();
    try
    {
      try
      {
        return ContactAttachment.decode(in);
      }
      finally
      {
        in.close();
      }
    }
    catch (IOException e)
    {
      throw new ZimbraException("cannot read the attachments of contact " + getId() + ": " + e.getMessage(), e);
    }
  }

  public static class ContactAttachment
  {
    static final String FIELD_HEADER = "X-Contact-Field";

    @NotNull private final byte[] mContent;
    @NotNull private final String mContentType;
    @NotNull private final String mName;
    @Nullable private final String mFilename;

    /**
     * @param name the contact field the attachment belongs to (e.g. "image")
     */
    public ContactAttachment(@NotNull byte[] content, @Nullable String contentType, @NotNull String name,
                             @Nullable String filename)
    {
      mContent = content;
      mContentType = contentType == null ? "application/octet-stream" : contentType;
      mName = name;
      mFilename = filename;
    }

    @NotNull
    public byte[] getContent()
    {
      return mContent;
    }

    @NotNull
    public String getContentType()
    {
      return mContentType;
    }

    @NotNull
    public String getName()
    {
      return mName;
    }

    @Nullable
    public String getFilename()
    {
      return mFilename;
    }

    public int getSize()
    {
      return mContent.length;
    }

    /**
     * The attachments as one MIME multipart (one part each, the field in a header), null when there are none.
     */
    @Nullable
    static byte[] encode(@Nullable List<ContactAttachment> attachments)
    {
      if (attachments == null || attachments.isEmpty())
      {
        return null;
      }
      try
      {
        MimeMultipart multipart = new MimeMultipart("mixed");
        for (ContactAttachment attachment : attachments)
        {
          MimeBodyPart part = new MimeBodyPart();
          part.setDataHandler(new javax.activation.DataHandler(
            new ByteArrayDataSource(attachment.mContent, attachment.mContentType)));
          part.setHeader("Content-Type", attachment.mContentType);
          part.setDisposition(MimeBodyPart.ATTACHMENT);
          if (attachment.mFilename != null)
          {
            part.setFileName(attachment.mFilename);
          }
          part.setHeader(FIELD_HEADER, attachment.mName);
          multipart.addBodyPart(part);
        }
        MimeMessage message = new MimeMessage(MailSession.getSession());
        message.setContent(multipart);
        message.saveChanges();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        message.writeTo(out);
        return out.toByteArray();
      }
      catch (MessagingException e)
      {
        throw new ZimbraException("cannot encode contact attachments: " + e.getMessage(), e);
      }
      catch (IOException e)
      {
        throw new ZimbraException("cannot encode contact attachments: " + e.getMessage(), e);
      }
    }

    @NotNull
    static List<ContactAttachment> decode(@NotNull InputStream in) throws IOException
    {
      List<ContactAttachment> attachments = new ArrayList<ContactAttachment>();
      try
      {
        MimeMessage message = new MimeMessage(MailSession.getSession(), in);
        Object content = message.getContent();
        if (!(content instanceof MimeMultipart))
        {
          return attachments;
        }
        MimeMultipart multipart = (MimeMultipart) content;
        for (int i = 0; i < multipart.getCount(); i++)
        {
          BodyPart part = multipart.getBodyPart(i);
          String[] field = part.getHeader(FIELD_HEADER);
          String contentType = part.getContentType();
          int semicolon = contentType == null ? -1 : contentType.indexOf(';');
          if (semicolon > 0)
          {
            contentType = contentType.substring(0, semicolon).trim();
          }
          attachments.add(new ContactAttachment(readAll(part.getInputStream()), contentType,
            field == null || field.length == 0 ? "attachment" + i : field[0], part.getFileName()));
        }
      }
      catch (MessagingException e)
      {
        throw new IOException("cannot parse contact attachments: " + e.getMessage(), e);
      }
      return attachments;
    }
  }
}
