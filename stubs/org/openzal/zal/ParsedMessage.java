// Stand-in for the host mail server's API (org.openzal.zal): a MIME message ready to be stored, with its part tree.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.openzal.zal.exceptions.ZimbraException;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

public class ParsedMessage
{
  @NotNull private final MimeMessage mMimeMessage;
  private final boolean mIndexAttachments;
  @Nullable private byte[] mRawData;
  @Nullable private List<MPartInfo> mParts;

  public ParsedMessage(@NotNull MimeMessage message, boolean indexAttachments)
  {
    mMimeMessage = message;
    mIndexAttachments = indexAttachments;
  }

  public ParsedMessage(@NotNull byte[] rawData, boolean indexAttachments)
  {
    try
    {
      mMimeMessage = new MimeMessage(MailSession.getSession(), new ByteArrayInputStream(rawData));
    }
    catch (MessagingException e)
    {
      throw new ZimbraException("cannot parse the message: " + e.getMessage(), e);
    }
    mRawData = rawData;
    mIndexAttachments = indexAttachments;
  }

  @NotNull
  public MimeMessage getMimeMessage()
  {
    return mMimeMessage;
  }

  public boolean isAttachmentIndexingEnabled()
  {
    return mIndexAttachments;
  }

  @NotNull
  public List<MPartInfo> getMessageParts()
  {
    if (mParts == null)
    {
      mParts = Mime.getParts(mMimeMessage);
    }
    return mParts;
  }

  public boolean hasAttachments()
  {
    for (MPartInfo part : getMessageParts())
    {
      if (part.isFilterableAttachment())
      {
        return true;
      }
    }
    return false;
  }

  /**
   * The message as bytes (as given, or as javax.mail writes it).
   */
  @NotNull
  public byte[] getRawData()
  {
    if (mRawData == null)
    {
      try
      {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        mMimeMessage.writeTo(out);
        mRawData = out.toByteArray();
      }
      catch (MessagingException e)
      {
        throw new ZimbraException("cannot write the message: " + e.getMessage(), e);
      }
      catch (IOException e)
      {
        throw new ZimbraException("cannot write the message: " + e.getMessage(), e);
      }
    }
    return mRawData;
  }

  @NotNull
  public String getSubject()
  {
    return Mime.getSubject(mMimeMessage);
  }

  /**
   * The Date header in milliseconds, -1 when it has none.
   */
  public long getReceivedDate()
  {
    try
    {
      Date date = mMimeMessage.getSentDate();
      return date == null ? -1L : date.getTime();
    }
    catch (MessagingException e)
    {
      return -1L;
    }
  }
}
