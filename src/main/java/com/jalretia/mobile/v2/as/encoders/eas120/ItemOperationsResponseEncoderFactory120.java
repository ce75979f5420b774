/*
 * Builds, for each request context, the encoder that writes an item-operations response. Eleven
 * sub-encoders are injected once and held in final fields. Each create call puts them together
 * into a new EmailApplicationDataEncoder and wraps the meeting-type and new-time-proposal encoders
 * in a new MeetingRequestEncoderImpl. It then returns either the multipart or the plain
 * ItemOperationsEncoder120, chosen by the context's extra info. The injected encoders are shared
 * by every call, while the email and meeting composites are rebuilt on every call.
 */
package com.jalretia.mobile.v2.as.encoders.eas120;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.EmailApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MailImportanceEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingRequestEncoderImpl;
import com.jalretia.mobile.v2.as.encoders.commons.StubCategoriesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.StubEmail2ConversationIdEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.ContentClassEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.EmailAttachmentsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.ItemOperationsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.MailFlagEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.MultipartItemOperationsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.NativeBodyTypeEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubDisallowNewTimeProposalEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubItemOperationsMoveResponseEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubMeetingMessageTypeEncoder;

/**
 * One instance serves all contexts, so create keeps nothing per request in fields; only its locals
 * and return value differ between calls.
 */
@Singleton
public class ItemOperationsResponseEncoderFactory120 {

  private final EmailAttachmentsEncoder120 mEmailAttachmentsEncoder;
  private final MailImportanceEncoder mMailImportanceEncoder;
  private final MailFlagEncoder120 mMailFlagEncoder;
  private final StubItemOperationsMoveResponseEncoder mItemOperationsMoveResponseEncoder;
  private final BodyContentEncoder120 mEmailFullBodyEncoder;
  private final NativeBodyTypeEncoder120 mNativeBodyTypeEncoder;
  private final StubMeetingMessageTypeEncoder mMeetingMessageTypeEncoder;
  private final StubDisallowNewTimeProposalEncoder mStubDisallowNewTimeProposalEncoder;
  private final ContentClassEncoder120 mContentClassEncoder120;
  private final StubCategoriesEncoder mStubCategoriesEncoder;
  private final StubEmail2ConversationIdEncoder mStubConversationId;

  /**
   * Guice supplies every collaborator, and the constructor only stores them for later create
   * calls.
   */
  @Inject
  public ItemOperationsResponseEncoderFactory120(
    final EmailAttachmentsEncoder120 emailAttachmentsEncoder,
    final MailImportanceEncoder mailImportanceEncoder,
    final MailFlagEncoder120 mailFlagEncoder,
    final StubItemOperationsMoveResponseEncoder itemOperationsMoveResponseEncoder,
    final BodyContentEncoder120 emailFullBodyEncoder,
    final NativeBodyTypeEncoder120 nativeBodyTypeEncoder,
    final StubMeetingMessageTypeEncoder meetingMessageTypeEncoder,
    final StubDisallowNewTimeProposalEncoder stubDisallowNewTimeProposalEncoder,
    final ContentClassEncoder120 contentClassEncoder120,
    final StubCategoriesEncoder stubCategoriesEncoder,
    final StubEmail2ConversationIdEncoder stubConversationId) {
    mEmailAttachmentsEncoder = emailAttachmentsEncoder;
    mMailImportanceEncoder = mailImportanceEncoder;
    mMailFlagEncoder = mailFlagEncoder;
    mItemOperationsMoveResponseEncoder = itemOperationsMoveResponseEncoder;
    mEmailFullBodyEncoder = emailFullBodyEncoder;
    mNativeBodyTypeEncoder = nativeBodyTypeEncoder;
    mMeetingMessageTypeEncoder = meetingMessageTypeEncoder;
    mStubDisallowNewTimeProposalEncoder = stubDisallowNewTimeProposalEncoder;
    mContentClassEncoder120 = contentClassEncoder120;
    mStubCategoriesEncoder = stubCategoriesEncoder;
    mStubConversationId = stubConversationId;
  }

  /**
   * The context is read only for its multipart flag; the returned encoder holds the fresh data
   * encoder plus the shared move-response encoder.
   */
  public ItemOperationsEncoder120 create(final Context context) {
    // The constructor arguments are positional, so any reordering here must match
    // EmailApplicationDataEncoder's parameter list exactly. A new MeetingRequestEncoderImpl is
    // made on each call.
    final EmailApplicationDataEncoder emailApplicationDataEncoder = new EmailApplicationDataEncoder(
      mEmailAttachmentsEncoder,
      new MeetingRequestEncoderImpl(mMeetingMessageTypeEncoder, mStubDisallowNewTimeProposalEncoder),
      mMailImportanceEncoder, mMailFlagEncoder,
      mEmailFullBodyEncoder, mNativeBodyTypeEncoder, mContentClassEncoder120,
      mStubCategoriesEncoder, mStubConversationId);

    // When the extra info says multipart, the multipart variant is built from the same two
    // encoders, so the two variants differ only in the class chosen.
    if (context.getExtraInfo().isMultipart()) {
      return new MultipartItemOperationsEncoder120(emailApplicationDataEncoder,
        mItemOperationsMoveResponseEncoder);
    } else {
      // Every non-multipart context ends up here with the plain encoder.
      return new ItemOperationsEncoder120(emailApplicationDataEncoder, mItemOperationsMoveResponseEncoder);
    }
  }
}
