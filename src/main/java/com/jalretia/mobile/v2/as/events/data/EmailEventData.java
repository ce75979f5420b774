/*
 * Holds one e-mail message as Jackson reads it from JSON: the @JsonCreator constructor takes every
 * property by name, and the getters return the values unchanged. The has* methods turn field
 * contents into yes/no checks. For example, hasBody looks only at the HTML part, not the plain
 * text. Only the content provider can be replaced after construction, through setContentProvider.
 * Attachment and meeting-request details come as nested event-data objects.
 */
package com.jalretia.mobile.v2.as.events.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.events.types.MailPriority;
import com.jalretia.mobile.v2.as.events.utils.ContentProvider;

import java.util.Date;
import java.util.List;

/**
 * Unknown JSON properties are skipped instead of failing deserialization, so extra fields in the
 * input do not break reading.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailEventData
{
  private final List<String> mCategories;
  private final List<AttachmentEventData> mAttachmentEventData;
  private final Optional<MeetingRequestEventData> mMeetingRequestData;

  private final String mCc;
  private final String mTo;
  private final String mFrom;

  private final String mReplyTo;

  private final String mSubject;
  private final String mHtml;
  private final String mPlainText;
  private final boolean mRead;
  private final MailPriority mImportance;
  private final boolean mFlag;
  private final int mConversationId;

  /**
   * The only non-final field, so a provider can be attached or swapped after Jackson has built the
   * object.
   */
  private ContentProvider mContentProvider;

  private final Date mReceivedDate;

  /**
   * Jackson builds instances only through this constructor and matches each JSON property to a
   * parameter by name. A missing boolean or int property arrives as false or 0, and a missing
   * object property arrives as null.
   */
  @JsonCreator
  public EmailEventData(
    @JsonProperty( "to" ) String to,
    @JsonProperty( "from" ) String from,
    @JsonProperty( "cc" ) String cc,
    @JsonProperty( "subject" ) String mSubject,
    @JsonProperty( "html" ) String html,
    @JsonProperty( "plainText" ) String plainText,
    @JsonProperty( "replyTo" ) String replyTo,
    @JsonProperty( "read" ) boolean read,
    @JsonProperty( "contentProvider" ) ContentProvider contentProvider,
    @JsonProperty( "receivedDate" ) Date receivedDate,
    @JsonProperty( "importance" ) MailPriority importance,
    @JsonProperty( "flag" ) boolean flag,
    @JsonProperty( "conversationId" ) int conversationId,
    @JsonProperty( "categories" ) List<String> categories,
    @JsonProperty( "attachmentData" ) List<AttachmentEventData> attachmentEventData,
    @JsonProperty( "meetingRequestData" ) Optional<MeetingRequestEventData> meetingRequestData )
  {
    mCc = cc;
    this.mTo = to;
    this.mFrom = from;
    // The parameter has the same name as the field, so this. is required here. Without it the
    // parameter would be assigned to itself and the final field would stay unassigned, which does
    // not compile.
    this.mSubject = mSubject;
    mPlainText = plainText;
    mRead = read;
    mHtml = html;
    mContentProvider = contentProvider;
    mReceivedDate = receivedDate;
    mImportance = importance;
    mFlag = flag;
    mConversationId = conversationId;
    mCategories = categories;
    mAttachmentEventData = attachmentEventData;
    mReplyTo = replyTo;
    mMeetingRequestData = meetingRequestData;
  }

  public String getCc()
  {
    return mCc;
  }

  public String getTo()
  {
    return mTo;
  }

  public String getFrom()
  {
    return mFrom;
  }

  public String getSubject()
  {
    return mSubject;
  }

  public String getHtml()
  {
    return mHtml;
  }

  public String getPlainText()
  {
    return mPlainText;
  }

  public ContentProvider getContentProvider()
  {
    return mContentProvider;
  }

  public void setContentProvider( ContentProvider contentProvider )
  {
    this.mContentProvider = contentProvider;
  }

  public List<AttachmentEventData> getAttachmentData()
  {
    return mAttachmentEventData;
  }

  /**
   * Calls isEmpty on the field directly, so cc must be non-null here; an empty string counts as no
   * CC. The same holds for hasFrom, hasSubject, hasBody and hasReplyTo.
   */
  public boolean hasCC()
  {
    return !mCc.isEmpty();
  }

  public boolean hasFrom()
  {
    return !mFrom.isEmpty();
  }

  public boolean hasSubject()
  {
    return !mSubject.isEmpty();
  }

  /**
   * Checks only the HTML field, so a message with plain text but an empty HTML string reports
   * false.
   */
  public boolean hasBody()
  {
    return !mHtml.isEmpty();
  }

  /**
   * Null-safe: a null list and an empty list both report false.
   */
  public boolean hasAttachmentDataEvent()
  {
    return mAttachmentEventData != null && !mAttachmentEventData.isEmpty();
  }

  public boolean hasReplyTo()
  {
    return !mReplyTo.isEmpty();
  }

  public String getReplyTo()
  {
    return mReplyTo;
  }

  /**
   * Defers to the Optional's hasValue, so the Optional itself must be non-null.
   */
  public boolean hasMeetingRequestDataEvent()
  {
    return mMeetingRequestData.hasValue();
  }

  public Optional<MeetingRequestEventData> getMeetingRequestData()
  {
    return mMeetingRequestData;
  }

  public boolean isRead()
  {
    return mRead;
  }

  public MailPriority getImportance()
  {
    return mImportance;
  }

  public boolean getFlag()
  {
    return mFlag;
  }

  public int getConversationId()
  {
    return mConversationId;
  }

  public List<String> getCategories()
  {
    return mCategories;
  }

  public Date getReceivedDate()
  {
    return mReceivedDate;
  }
}
