/*
 * A holder with final fields for the pieces a message has been split into: optional calendar,
 * plain-text and HTML parts, plus collections of inline images and attachments. Values are stored
 * as passed, with no copying or null checks, so the @NotNull getters hold only if callers never
 * pass null.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.jalretia.mobile.v2.as.commands.Optional;

import java.util.Collection;

import javax.mail.internet.MimeBodyPart;

import org.jetbrains.annotations.NotNull;

class ExplodedMimeData
{
  private final Optional<MimeBodyPart>  mCalendarPart;
  private final Optional<MimeBodyPart>  mPlainTextPart;
  private final Optional<MimeBodyPart>  mHtmlTextPart;
  private final Collection<MimeBodyPart> mInlineImages;
  private final Collection<MimeBodyPart> mAttachments;

  /**
   * The parameter order (plain, HTML, images, calendar, attachments) differs from the field order.
   * Swapping the Optional arguments still compiles.
   */
  public ExplodedMimeData(
    Optional<MimeBodyPart> plainTextPart,
    Optional<MimeBodyPart> htmlTextPart,
    Collection<MimeBodyPart> inlineImages,
    Optional<MimeBodyPart> calendarPart,
    Collection<MimeBodyPart> attachments)
  {
    mCalendarPart = calendarPart;
    mPlainTextPart = plainTextPart;
    mHtmlTextPart = htmlTextPart;
    mInlineImages = inlineImages;
    mAttachments = attachments;
  }

  @NotNull
  public Optional<MimeBodyPart> getCalendarPart()
  {
    return mCalendarPart;
  }

  @NotNull
  public Optional<MimeBodyPart> getPlainTextPart()
  {
    return mPlainTextPart;
  }

  @NotNull
  public Optional<MimeBodyPart> getHtmlTextPart()
  {
    return mHtmlTextPart;
  }

  @NotNull
  public Collection<MimeBodyPart> getInlineImages()
  {
    return mInlineImages;
  }

  @NotNull
  public Collection<MimeBodyPart> getAttachments()
  {
    return mAttachments;
  }
}
