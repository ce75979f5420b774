/*
 * Builds, per call, the encoder for an ItemOperations response. It assembles an
 * EmailApplicationDataEncoder from the injected part encoders, choosing only the meeting message
 * type part by EAS version. It then wraps that encoder in a multipart or a plain
 * ItemOperationsEncoder120, depending on the request's extra info. The injected encoders are held
 * once by this singleton and reused by every result. The EmailApplicationDataEncoder, the
 * MeetingRequestEncoderImpl and the outer encoder are new objects each time. Both wrappers get the
 * same move-response encoder.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.EmailApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MailImportanceEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MeetingRequestEncoderImpl;
import com.jalretia.mobile.v2.as.encoders.commons.StubEmail2ConversationIdEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.ContentClassEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.EmailAttachmentsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.ItemOperationsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.MailFlagEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.MultipartItemOperationsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.NativeBodyTypeEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.CategoriesEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.DisallowNewTimeProposalEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.ItemOperationsMoveResponseEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubMeetingMessageTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.eas141.MeetingMessageTypeEncoder141;

@Singleton
public class ItemOperationsResponseEncoderFactory140 {

  /**
   * Part encoders shared by every encoder this factory returns. The two meeting message type
   * fields are alternatives, and each result gets exactly one of them.
   */
  private final EmailAttachmentsEncoder120 mEmailAttachmentsEncoder;
  private final MailImportanceEncoder             mMailImportanceEncoder;
  private final MailFlagEncoder120                mMailFlagEncoder;
  private final ItemOperationsMoveResponseEncoder140 mItemOperationsMoveResponseEncoder;
  private final BodyContentEncoder140                mEmailFullBodyEncoderEas14x;
  private final NativeBodyTypeEncoder120             mNativeBodyTypeEncoder;
  private final StubMeetingMessageTypeEncoder     mStubMeetingMessageTypeEncoder;
  private final MeetingMessageTypeEncoder141      mMeetingMessageTypeEncoder141;
  private final DisallowNewTimeProposalEncoder140 mDisallowNewTimeProposalEncoder;
  private final ContentClassEncoder120               mContentClassEncoder120;
  private final CategoriesEncoder140                 mCategoriesEncoder140;
  private final StubEmail2ConversationIdEncoder   mStubConversationIdEncoder;

  /**
   * Guice supplies every part encoder. The constructor only stores them, so nothing is built until
   * create runs.
   */
  @Inject
  public ItemOperationsResponseEncoderFactory140 (
      final EmailAttachmentsEncoder120 emailAttachmentsEncoder,
      final MailImportanceEncoder mailImportanceEncoder,
      final MailFlagEncoder120 mailFlagEncoder,
      final ItemOperationsMoveResponseEncoder140 itemOperationsMoveResponseEncoder,
      final BodyContentEncoder140 emailFullBodyEncoderEas14x,
      final NativeBodyTypeEncoder120 nativeBodyTypeEncoder,
      final StubMeetingMessageTypeEncoder stubMeetingMessageTypeEncoder,
      final MeetingMessageTypeEncoder141 meetingMessageTypeEncoder141,
      final DisallowNewTimeProposalEncoder140 disallowNewTimeProposalEncoder,
      final ContentClassEncoder120 contentClassEncoder120,
      final CategoriesEncoder140 categoriesEncoder140,
      final StubEmail2ConversationIdEncoder stubConversationIdEncoder) {
    mEmailAttachmentsEncoder = emailAttachmentsEncoder;
    mMailImportanceEncoder = mailImportanceEncoder;
    mMailFlagEncoder = mailFlagEncoder;
    mItemOperationsMoveResponseEncoder = itemOperationsMoveResponseEncoder;
    mEmailFullBodyEncoderEas14x = emailFullBodyEncoderEas14x;
    mNativeBodyTypeEncoder = nativeBodyTypeEncoder;
    mStubMeetingMessageTypeEncoder = stubMeetingMessageTypeEncoder;
    mMeetingMessageTypeEncoder141 = meetingMessageTypeEncoder141;
    mDisallowNewTimeProposalEncoder = disallowNewTimeProposalEncoder;
    mContentClassEncoder120 = contentClassEncoder120;
    mCategoriesEncoder140 = categoriesEncoder140;
    mStubConversationIdEncoder = stubConversationIdEncoder;
  }

  /**
   * Both the context's EAS version and its extra info are dereferenced, so a null version throws
   * NullPointerException at the equals call. For example, an EAS_140 request with multipart off
   * yields an ItemOperationsEncoder120 whose meeting requests use the stub message type encoder.
   */
  public ItemOperationsEncoder120 create(final Context context) {
    final EmailApplicationDataEncoder
        emailApplicationDataEncoder;

    // Only an exact EAS_141 match takes this branch, and every other version, EAS_140 included,
    // gets the stub meeting message type encoder. Both branches pass
    // DisallowNewTimeProposalEncoder140 whatever the version.
    if (context.getEasVersion().equals(EasVersion.EAS_141)) {
      emailApplicationDataEncoder = new EmailApplicationDataEncoder(
          mEmailAttachmentsEncoder,
          new MeetingRequestEncoderImpl(mMeetingMessageTypeEncoder141,
              mDisallowNewTimeProposalEncoder),
          mMailImportanceEncoder,
          mMailFlagEncoder,
          mEmailFullBodyEncoderEas14x,
          mNativeBodyTypeEncoder,
          mContentClassEncoder120,
          mCategoriesEncoder140,
          mStubConversationIdEncoder);
    }
    else {
      // The arguments are the same, in the same positional order, as in the EAS_141 branch, except
      // for the stub meeting message type encoder. A change to one branch's argument list has to
      // be made in the other too.
      emailApplicationDataEncoder = new EmailApplicationDataEncoder(
          mEmailAttachmentsEncoder,
          new MeetingRequestEncoderImpl(mStubMeetingMessageTypeEncoder,
              mDisallowNewTimeProposalEncoder),
          mMailImportanceEncoder,
          mMailFlagEncoder,
          mEmailFullBodyEncoderEas14x,
          mNativeBodyTypeEncoder,
          mContentClassEncoder120,
          mCategoriesEncoder140,
          mStubConversationIdEncoder);
    }

    // The wrapper is chosen only by the multipart flag, not by the version. Both wrappers take the
    // same email data and move-response encoders.
    if (context.getExtraInfo().isMultipart()) {
      return new MultipartItemOperationsEncoder120(
          emailApplicationDataEncoder,
          mItemOperationsMoveResponseEncoder);
    }
    else {
      return new ItemOperationsEncoder120(
          emailApplicationDataEncoder,
          mItemOperationsMoveResponseEncoder);
    }
  }
}
