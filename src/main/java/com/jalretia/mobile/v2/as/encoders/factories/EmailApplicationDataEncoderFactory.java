/*
 * Builds an EmailApplicationDataEncoder for each request context by choosing one injected encoder
 * for each part of an email item: attachments, meeting request, importance, flag, body, native
 * body type, content class, categories and conversation id. An Outlook context always gets the
 * fixed 12.0/14.0 set, whatever its EAS version. Any other context is sorted by EAS version into
 * one of three tiers: at least 14.0, at least 12.0, and everything lower, which gets the 2.5
 * encoders and stubs. On both paths the chosen body encoder is wrapped by the simplifier proxy
 * factory, and a meeting request encoder is built from the context. The part encoders are held in
 * final fields, so every create call reuses the same instances.
 */
package com.jalretia.mobile.v2.as.encoders.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.easfilter.EasVersion;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.BodyContentEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.CategoriesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.ContentClassEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.Email2ConversationIdEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.EmailApplicationDataEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAttachmentsEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MailFlagEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.MailImportanceEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.NativeBodyTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.StubCategoriesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.StubEmail2ConversationIdEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.BodyContentEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.ContentClassEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.EmailAttachmentsEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.MailFlagEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas120to141.NativeBodyTypeEncoder120;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.CategoriesEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.eas140to141.Email2ConversationIdEncoderEncoder140;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubContentClassEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubMailFlagEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.stub.StubNativeBodyTypeEncoder;
import com.jalretia.mobile.v2.as.encoders.eas25.EmailAttachmentsEncoder25;
import com.jalretia.mobile.v2.as.encoders.eas25.EmailBodyContentEncoder25;
import com.jalretia.mobile.v2.engine.mime.SimplifierProxyBodyContentEncoderFactory;

/**
 * Guice keeps one instance of this factory per injector, so the encoder instances in the fields
 * below are shared across all contexts and requests.
 */
@Singleton
public class EmailApplicationDataEncoderFactory {
  /**
   * Wraps whichever body content encoder is chosen in create; it is applied once per call and
   * never to the other encoders.
   */
  private final SimplifierProxyBodyContentEncoderFactory mSimplifierProxyBodyContentEncoderFactory;
  private final EmailAttachmentsEncoder25 mAttachmentsEncoderAs25;
  private final EmailAttachmentsEncoder120 mEmailAttachmentsEncoderEas120;
  private final MeetingRequestEncoderFactory mMeetingRequestEncoder;
  private final MailImportanceEncoder mMailImportanceEncoder;
  /**
   * Holds the 12.0 flag encoder, which is used by the Outlook path and by both tiers at 12.0 and
   * above; below 12.0 the stub flag encoder takes its place.
   */
  private final MailFlagEncoder120 mMailFlagEncoder;
  private final StubMailFlagEncoder mStubMailFlagEncoder;
  private final StubCategoriesEncoder mStubCategoriesEncoder;
  private final CategoriesEncoder140 mCategoriesEncoder140;
  private final BodyContentEncoder140 mBodyContentEncoder140;
  private final BodyContentEncoder120 mBodyContentEncoder120;
  private final EmailBodyContentEncoder25 mEmailBodyContentEncoder25;
  /**
   * Holds the 12.0 native body type encoder, which is shared by the Outlook path and both tiers at
   * 12.0 and above.
   */
  private final NativeBodyTypeEncoder120 mNativeBodyTypeEncoder;
  private final StubNativeBodyTypeEncoder mStubNativeBodyTypeEncoder;
  private final ContentClassEncoder120 mContentClassEncoder120;
  private final StubContentClassEncoder mStubContentClassEncoder;
  /**
   * Holds the stub conversation id encoder, used for every non-Outlook version below 14.0; only
   * the 14.0 tier and Outlook get the real conversation id encoder.
   */
  private final StubEmail2ConversationIdEncoder mStubConversationId;
  private final Email2ConversationIdEncoderEncoder140 mConversationId140;

  /**
   * Guice supplies every argument. The parameter order differs from the field declaration order,
   * so when adding a dependency, assign it by name and not by position.
   */
  @Inject
  public EmailApplicationDataEncoderFactory(SimplifierProxyBodyContentEncoderFactory simplifierProxyBodyContentEncoderFactory,
                                            EmailAttachmentsEncoder25 attachmentsEncoderAs25,
                                            EmailAttachmentsEncoder120 emailAttachmentsEncoderEas120,
                                            MeetingRequestEncoderFactory meetingRequestEncoder,
                                            MailImportanceEncoder mailImportanceEncoder,
                                            MailFlagEncoder120 mailFlagEncoder,
                                            StubMailFlagEncoder stubMailFlagEncoder,
                                            NativeBodyTypeEncoder120 nativeBodyTypeEncoder,
                                            StubNativeBodyTypeEncoder stubNativeBodyTypeEncoder,
                                            ContentClassEncoder120 contentClassEncoder120,
                                            StubContentClassEncoder stubContentClassEncoder,
                                            StubCategoriesEncoder stubCategoriesEncoder,
                                            CategoriesEncoder140 categoriesEncoder140,
                                            BodyContentEncoder140 bodyContentEncoder140,
                                            BodyContentEncoder120 bodyContentEncoder120,
                                            EmailBodyContentEncoder25 emailBodyContentEncoder25,
                                            StubEmail2ConversationIdEncoder stubConversationId,
                                            Email2ConversationIdEncoderEncoder140 conversationId) {
    mSimplifierProxyBodyContentEncoderFactory = simplifierProxyBodyContentEncoderFactory;
    mAttachmentsEncoderAs25= attachmentsEncoderAs25;
    mEmailAttachmentsEncoderEas120 = emailAttachmentsEncoderEas120;
    mMeetingRequestEncoder = meetingRequestEncoder;
    mMailImportanceEncoder = mailImportanceEncoder;
    mMailFlagEncoder = mailFlagEncoder;
    mStubMailFlagEncoder = stubMailFlagEncoder;
    mStubCategoriesEncoder = stubCategoriesEncoder;
    mCategoriesEncoder140 = categoriesEncoder140;
    mBodyContentEncoder140 = bodyContentEncoder140;
    mBodyContentEncoder120 = bodyContentEncoder120;
    mEmailBodyContentEncoder25 = emailBodyContentEncoder25;
    mNativeBodyTypeEncoder = nativeBodyTypeEncoder;
    mStubNativeBodyTypeEncoder = stubNativeBodyTypeEncoder;
    mContentClassEncoder120 = contentClassEncoder120;
    mStubContentClassEncoder = stubContentClassEncoder;
    mStubConversationId = stubConversationId;
    mConversationId140 = conversationId;
  }

  /**
   * Picks the encoders in two stages: the Outlook check first, then the EAS version tiers. The
   * context must not be null, and on the non-Outlook path getEasVersion must not return null,
   * because both are dereferenced. A new EmailApplicationDataEncoder and a new meeting request
   * encoder are returned on each call.
   */
  public EmailApplicationDataEncoder create(Context context){
    // This check comes before any version test, so an Outlook client reporting a low version still
    // gets the 14.0 body, categories and conversation id encoders. Moving it below the version
    // chain would change what those clients receive.
    if (context.isOutlook()) {
      return new EmailApplicationDataEncoder(
        mEmailAttachmentsEncoderEas120,
        mMeetingRequestEncoder.create(context),
        mMailImportanceEncoder,
        mMailFlagEncoder,
        mSimplifierProxyBodyContentEncoderFactory.create(mBodyContentEncoder140),
        mNativeBodyTypeEncoder,
        mContentClassEncoder120,
        mCategoriesEncoder140,
        mConversationId140);
    }

    // Each branch of the chain below assigns all eight locals, which keeps them definitely
    // assigned for the constructor call. A new branch must set every one of them, or the code will
    // not compile.
    EmailAttachmentsEncoder attachmentsEncoder;
    MailImportanceEncoder mailImportanceEncoder;
    MailFlagEncoder mailFlagEncoder;
    BodyContentEncoder bodyContentEncoder;
    NativeBodyTypeEncoder nativeBodyTypeEncoder;
    ContentClassEncoder contentClassEncoder;
    CategoriesEncoder categoriesEncoder;
    Email2ConversationIdEncoder conversationIdEncoder;

    // This is the highest tier and must be tested first. If the 12.0 test came first, it would
    // also match 14.0 contexts, and they would lose the 14.0 body, categories and conversation id
    // encoders.
    if (context.getEasVersion().isAtLeast(EasVersion.EAS_140)) {
      attachmentsEncoder = mEmailAttachmentsEncoderEas120;
      mailImportanceEncoder = mMailImportanceEncoder;
      mailFlagEncoder = mMailFlagEncoder;
      bodyContentEncoder = mBodyContentEncoder140;
      nativeBodyTypeEncoder = mNativeBodyTypeEncoder;
      contentClassEncoder = mContentClassEncoder120;
      categoriesEncoder = mCategoriesEncoder140;
      conversationIdEncoder = mConversationId140;
    } else if (context.getEasVersion().isAtLeast(EasVersion.EAS_120)) {
      attachmentsEncoder = mEmailAttachmentsEncoderEas120;
      mailImportanceEncoder = mMailImportanceEncoder;
      mailFlagEncoder = mMailFlagEncoder;
      bodyContentEncoder = mBodyContentEncoder120;
      nativeBodyTypeEncoder = mNativeBodyTypeEncoder;
      contentClassEncoder = mContentClassEncoder120;
      categoriesEncoder = mStubCategoriesEncoder;
      conversationIdEncoder = mStubConversationId;
    } else {
      attachmentsEncoder = mAttachmentsEncoderAs25;
      mailImportanceEncoder = mMailImportanceEncoder;
      mailFlagEncoder = mStubMailFlagEncoder;
      bodyContentEncoder = mEmailBodyContentEncoder25;
      nativeBodyTypeEncoder = mStubNativeBodyTypeEncoder;
      contentClassEncoder = mStubContentClassEncoder;
      categoriesEncoder = mStubCategoriesEncoder;
      conversationIdEncoder = mStubConversationId;
    }

    // Wrapping after the branch means each tier's body encoder goes through the simplifier proxy;
    // the Outlook path does the same wrap inline.
    bodyContentEncoder = mSimplifierProxyBodyContentEncoderFactory.create(bodyContentEncoder);
    // The meeting request encoder is created from the context on every call, unlike the other
    // parts, which are reused field instances.
    return new EmailApplicationDataEncoder(
      attachmentsEncoder,
      mMeetingRequestEncoder.create(context),
      mailImportanceEncoder,
      mailFlagEncoder,
      bodyContentEncoder,
      nativeBodyTypeEncoder,
      contentClassEncoder,
      categoriesEncoder,
      conversationIdEncoder);
  }
}
