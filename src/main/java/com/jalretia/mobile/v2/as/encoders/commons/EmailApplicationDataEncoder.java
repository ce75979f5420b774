/*
 * Serializes one email item into tagged elements through an AsWriter, handing the body,
 * importance, attachments, meeting request, flag, content class, categories and conversation id to
 * injected encoders and writing the other header fields itself. encode follows a fixed order: body
 * by preference, native body type, recipients and sender, subject, received date, display-to,
 * importance, attachments, meeting data, read and flag state, message class, content class, code
 * page, categories, conversation id. The two public change methods reuse the read-and-flag step on
 * its own, optionally followed by categories, so change-only output is encoded the same way as a
 * full item. Message class is derived from the meeting request data, when there is any.
 */
package com.jalretia.mobile.v2.as.encoders.commons;

import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.MeetingRequestEventData;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceType;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;

import org.openzal.zal.calendar.FreeBusyStatus;

public class EmailApplicationDataEncoder {

  /**
   * Tag numbers passed to AsWriter.writeTagWithContent; the IPM_* strings below are the only
   * values written under TAG_MESSAGE_CLASS, chosen by extractMessageClass.
   */
  private static final int TAG_SUBJECT               = 532;
  private static final int TAG_CC                    = 535;
  private static final int TAG_TO                    = 534;
  private static final int TAG_FROM                  = 536;
  private static final int TAG_REPLAY_TO             = 537;
  private static final int TAG_READ                  = 533;
  private static final int TAG_RECEIVED_DATE         = 527;
  private static final int TAG_INTERNET_CPID         = 569;
  private static final int TAG_MESSAGE_CLASS         = 531;
  private static final int TAG_DISPLAY_TO            = 529;
  private static final String IPM_ACCEPTED           = "IPM.Schedule.Meeting.Resp.Pos";
  private static final String IPM_DECLINED           = "IPM.Schedule.Meeting.Resp.Neg";
  private static final String IPM_TENTATIVE          = "IPM.Schedule.Meeting.Resp.Tent";
  private static final String IPM_NOTE               = "IPM.Note";
  private static final String IPM_CANCELED           = "IPM.Schedule.Meeting.Canceled";
  private static final String IPM_REQUEST            = "IPM.Schedule.Meeting.Request";
  /**
   * Written unchanged as the content of TAG_INTERNET_CPID for every encoded email.
   */
  private static final String INTERNET_CPID          = "65001";

  /**
   * Assigned once by the constructor and never null-checked, so a null delegate fails only when
   * encode reaches the step that uses it.
   */
  private final EmailAttachmentsEncoder mEmailAttachmentsEncoder;
  private final MeetingRequestEncoder   mMeetingRequestEncoder;
  private final MailImportanceEncoder   mMailImportanceEncoder;
  private final MailFlagEncoder         mMailFlagEncoder;
  private final BodyContentEncoder      mBodyContentEncoder;
  private final NativeBodyTypeEncoder   mNativeBodyTypeEncoder;
  private final ContentClassEncoder     mContentClassEncoder;
  private final CategoriesEncoder       mCategoriesEncoder;
  private final Email2ConversationIdEncoder mConversationIdEncoder;

  public EmailApplicationDataEncoder(
    EmailAttachmentsEncoder emailAttachmentsEncoder,
    MeetingRequestEncoder meetingRequestEncoder,
    MailImportanceEncoder mailImportanceEncoder,
    MailFlagEncoder mailFlagEncoder,
    BodyContentEncoder bodyContentEncoder,
    NativeBodyTypeEncoder nativeBodyTypeEncoder,
    ContentClassEncoder contentClassEncoder,
    CategoriesEncoder categoriesEncoder,
    Email2ConversationIdEncoder conversationIdEncoder
  )
  {
    mEmailAttachmentsEncoder = emailAttachmentsEncoder;
    mMeetingRequestEncoder = meetingRequestEncoder;
    mMailImportanceEncoder = mailImportanceEncoder;
    mMailFlagEncoder = mailFlagEncoder;
    mBodyContentEncoder = bodyContentEncoder;
    mNativeBodyTypeEncoder = nativeBodyTypeEncoder;
    mContentClassEncoder = contentClassEncoder;
    mCategoriesEncoder = categoriesEncoder;
    mConversationIdEncoder = conversationIdEncoder;
  }

  @Override
  public String toString()
  {
    // Each delegate's toString is nested with its inner newlines indented by two spaces, so
    // multi-line descriptions stay aligned inside this class's braces.
    return this.getClass().getSimpleName() + " {\n" +
           "  " + mEmailAttachmentsEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mMeetingRequestEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mMailImportanceEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mMailFlagEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mBodyContentEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mNativeBodyTypeEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mContentClassEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "  " + mConversationIdEncoder.toString().replaceAll("\n", "\n  ") + "\n" +
           "}";
  }

  /**
   * getReceivedDate must be non-null, because getTime is called on it, and the preference type
   * must be set, because the switch reads it.
   */
  public void encode(AsWriter writer, EmailEventData syncCommand, BodyPreference bodyPreference) throws IOException {
    String data = "";
    // Selects the body text for PlainText or Html. Mime matches no case and leaves data empty,
    // because that path reads the content provider instead. Rtf throws
    // UnsupportedOperationException before any output is written.
    switch (bodyPreference.getType()) {
      case PlainText:
        data = syncCommand.getPlainText();
        break;
      case Html:
        data = syncCommand.getHtml();
        break;
      case Rtf:
        throw new UnsupportedOperationException();
    }

    if (bodyPreference.getType().equals(BodyPreferenceType.Mime))
    {
      mBodyContentEncoder.encodeContentProvider(
        writer, syncCommand.getContentProvider(), syncCommand.getPlainText(), bodyPreference);
    }
    else
    {
      // The plain text is passed next to the chosen data; for a PlainText preference both
      // arguments are the same string.
      mBodyContentEncoder.encodePlainOrHtml(writer, data, syncCommand.getPlainText(), bodyPreference);
    }

    // An Html preference writes 2, and PlainText or Mime writes 1.
    mNativeBodyTypeEncoder.encode(writer, bodyPreference.getType().equals(BodyPreferenceType.Html) ? 2 : 1);

    // To is always written, while Cc, From and ReplyTo below are skipped when the message lacks
    // them.
    writer.writeTagWithContent(TAG_TO, syncCommand.getTo());

    if (syncCommand.hasCC()) {
      writer.writeTagWithContent(TAG_CC, syncCommand.getCc());
    }

    if (syncCommand.hasFrom()) {
      writer.writeTagWithContent(TAG_FROM, syncCommand.getFrom());
    }

    if (syncCommand.hasSubject()) {
      writer.writeTagWithContent(TAG_SUBJECT, syncCommand.getSubject());
    }
    else
    {
      // The subject element is always present, with empty content when the message has none.
      writer.writeTagWithContent(TAG_SUBJECT, "");
    }

    if (syncCommand.hasReplyTo()) {
      writer.writeTagWithContent(TAG_REPLAY_TO, syncCommand.getReplyTo());
    }

    writer.writeTagWithContent(
		TAG_RECEIVED_DATE,
		new UTCDateFormatter(syncCommand.getReceivedDate().getTime(), false).formatUTCDate()
    );

    // Display-to is always the literal ";" and is not built from the recipients.
    writer.writeTagWithContent(TAG_DISPLAY_TO, ";");

    mMailImportanceEncoder.encode(writer, syncCommand.getImportance());
    mEmailAttachmentsEncoder.encode(writer, syncCommand);
    mMeetingRequestEncoder.encode(writer, syncCommand);

    // Read state and flag go through the shared change path; categories are excluded here because
    // they are written separately after the code page.
    encodeChangesExcludeCategories(writer, syncCommand, bodyPreference);

    writer.writeTagWithContent(TAG_MESSAGE_CLASS, extractMessageClass(syncCommand));
    mContentClassEncoder.encode(writer, syncCommand.hasMeetingRequestDataEvent());
    writer.writeTagWithContent(TAG_INTERNET_CPID, INTERNET_CPID);
    mCategoriesEncoder.encode(writer, syncCommand.getCategories());

    mConversationIdEncoder.encode(writer, syncCommand.getConversationId());

  }

  /**
   * Encode the data supported by flag mechanism, like isRead message flag.
   */
  public void encodeChangesExcludeCategories(AsWriter writer, EmailEventData syncCommand, BodyPreference bodyPreference)
    throws IOException
  {
    // Writes the read state and flag only; encode calls this so that a full item and a change
    // carry identical flag output.
    encodeChanges(writer, syncCommand, bodyPreference, false);
  }

  public void encodeChangesIncludeCategories(AsWriter writer, EmailEventData emailEventData, BodyPreference bodyPreference)
    throws IOException
  {
    // Same as encodeChangesExcludeCategories, but appends the categories after the flag.
    encodeChanges(writer, emailEventData, bodyPreference, true);
  }

  /**
   * The order is fixed: read state, then flag, then categories when requested.
   */
  private void encodeChanges(AsWriter writer, EmailEventData syncCommand, BodyPreference bodyPreference, boolean includeCategories)
    throws IOException
  {
    writer.writeTagWithContent(TAG_READ, syncCommand.isRead());

    mMailFlagEncoder.encode(writer, syncCommand.getFlag());

    if(includeCategories) mCategoriesEncoder.encode(writer, syncCommand.getCategories());
  }

  /**
   * Cancel maps to IPM_CANCELED and Request to IPM_REQUEST. For any other method, a busy status is
   * mapped only when no action is needed. For example, a response with isActionNeeded false and
   * BusyTentative gives IPM_TENTATIVE, and the same response with isActionNeeded true falls
   * through to IPM_NOTE.
   */
  private String extractMessageClass(EmailEventData emailEventData)
  {
    if(emailEventData.hasMeetingRequestDataEvent())
    {
      MeetingRequestEventData meetingRequest = emailEventData.getMeetingRequestData().getValue();
      if (meetingRequest.getMethod().equals(MeetingRequestEventData.Method.Cancel))
      {
        return IPM_CANCELED;
      } else if (meetingRequest.getMethod().equals(MeetingRequestEventData.Method.Request))
      {
        return IPM_REQUEST;
      } else if (!meetingRequest.isActionNeeded())
      {
        FreeBusyStatus status = meetingRequest.getBusyStatus();
        switch (status)
        {
          case Busy:
            return IPM_ACCEPTED;
          case BusyUnavailable:
            return IPM_DECLINED;
          case BusyTentative:
            return IPM_TENTATIVE;
          // Free maps to the declined class, the same as BusyUnavailable.
          case Free:
            return IPM_DECLINED;
          case NoData:
          default:
            return IPM_NOTE;
        }
      }
    }
    // Reached for emails with no meeting request data and for requests that still need action.
    return IPM_NOTE;
  }

  /**
   * These getters return the exact instances given to the constructor, so tests can check how the
   * encoder was assembled.
   */
  @VisibleForTesting
  public EmailAttachmentsEncoder getEmailAttachmentEncoder()
  {
    return mEmailAttachmentsEncoder;
  }

  @VisibleForTesting
  public MeetingRequestEncoder getMeetingRequestEncoder()
  {
    return mMeetingRequestEncoder;
  }

  @VisibleForTesting
  public MailImportanceEncoder getMailImportanceEncoder()
  {
    return mMailImportanceEncoder;
  }

  @VisibleForTesting
  public MailFlagEncoder getMailFlagEncoder()
  {
    return mMailFlagEncoder;
  }

  @VisibleForTesting
  public BodyContentEncoder getBodyContentEncoder()
  {
    return mBodyContentEncoder;
  }

  @VisibleForTesting
  public NativeBodyTypeEncoder getNativeBodyTypeEncoder()
  {
    return mNativeBodyTypeEncoder;
  }

  @VisibleForTesting
  public ContentClassEncoder getContentClassEncoder()
  {
    return mContentClassEncoder;
  }

  @VisibleForTesting
  public CategoriesEncoder getCategoriesEncoder140()
  {
    return mCategoriesEncoder;
  }
}
