// Stand-in for the host mail server's API (org.openzal.zal): one node of a message's MIME tree, as Mime.getParts lists it.
package org.openzal.zal;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.mail.MessagingException;
import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MPartInfo
{
  @NotNull private final MimePart mPart;
  @Nullable private final MPartInfo mParent;
  @NotNull private final List<MPartInfo> mChildren = new ArrayList<MPartInfo>();
  private final int mPartNum;
  @NotNull private final String mContentType;
  @Nullable private final ContentType mParsedContentType;
  @NotNull private final String mDisposition;
  @Nullable private final ContentDisposition mParsedDisposition;

  MPartInfo(@NotNull MimePart part, @Nullable MPartInfo parent, int partNum)
  {
    mPart = part;
    mParent = parent;
    mPartNum = partNum;
    ContentType contentType = null;
    try
    {
      String header = part.getContentType();
      contentType = header == null ? null : new ContentType(header);
    }
    catch (MessagingException e)
    {
      contentType = null;
    }
    mParsedContentType = contentType;
    mContentType = contentType == null ? "text/plain" : contentType.getBaseType().toLowerCase();
    ContentDisposition disposition = null;
    try
    {
      String header = part.getHeader("Content-Disposition", null);
      disposition = header == null ? null : new ContentDisposition(header);
    }
    catch (MessagingException e)
    {
      disposition = null;
    }
    mParsedDisposition = disposition;
    mDisposition = disposition == null || disposition.getDisposition() == null ? ""
      : disposition.getDisposition().toLowerCase();
    if (parent != null)
    {
      parent.mChildren.add(this);
    }
  }

  @NotNull
  public MimePart getMimePart()
  {
    return mPart;
  }

  @Nullable
  public MPartInfo getParent()
  {
    return mParent;
  }

  @NotNull
  public List<MPartInfo> getChildren()
  {
    return Collections.unmodifiableList(mChildren);
  }

  /**
   * Position among the parent's parts, from 1; 0 for the message itself (the root, or the message inside a
   * message/rfc822 part).
   */
  public int getPartNum()
  {
    return mPartNum;
  }

  /**
   * The dotted part id ("1.2"), "" for the root.
   */
  @NotNull
  public String getPartName()
  {
    String name = "";
    for (MPartInfo part = this; part != null && part.mParent != null; part = part.mParent)
    {
      if (part.mPartNum != 0)
      {
        name = name.isEmpty() ? String.valueOf(part.mPartNum) : part.mPartNum + "." + name;
      }
    }
    return name;
  }

  /**
   * Base type in lower case ("text/plain" when the part names none).
   */
  @NotNull
  public String getContentType()
  {
    return mContentType;
  }

  @Nullable
  public String getContentTypeParameter(@NotNull String name)
  {
    return mParsedContentType == null ? null : mParsedContentType.getParameter(name);
  }

  /**
   * "attachment", "inline" or "" when the part has no disposition.
   */
  @NotNull
  public String getDisposition()
  {
    return mDisposition;
  }

  @Nullable
  public String getDispositionParameter(@NotNull String name)
  {
    return mParsedDisposition == null ? null : mParsedDisposition.getParameter(name);
  }

  @Nullable
  public String getFilename()
  {
    String name = getDispositionParameter("filename");
    if (name == null)
    {
      name = getContentTypeParameter("name");
    }
    if (name == null)
    {
      return null;
    }
    try
    {
      return MimeUtility.decodeText(name);
    }
    catch (java.io.UnsupportedEncodingException e)
    {
      return name;
    }
  }

  @Nullable
  public String getContentID()
  {
    try
    {
      return mPart.getContentID();
    }
    catch (MessagingException e)
    {
      return null;
    }
  }

  public boolean isMultipart()
  {
    return mContentType.startsWith("multipart/");
  }

  public boolean isMessage()
  {
    return mContentType.equals("message/rfc822");
  }

  /**
   * A part that is shown as an attachment: not a container, and either marked as attachment, named, or not a text
   * body of the message.
   */
  public boolean isFilterableAttachment()
  {
    if (isMultipart() || mParent == null || mPartNum == 0)
    {
      return false;
    }
    if (isMessage() || mDisposition.equals("attachment") || getFilename() != null)
    {
      return true;
    }
    return !(mContentType.equals("text/plain") || mContentType.equals("text/html")
      || mContentType.equals("text/enriched"));
  }

  @Override
  public String toString()
  {
    return "part " + getPartName() + " " + mContentType + (mDisposition.isEmpty() ? "" : " " + mDisposition);
  }
}
