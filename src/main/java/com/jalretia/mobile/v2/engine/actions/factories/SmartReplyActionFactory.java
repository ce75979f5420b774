/*
 * Builds the send action for a smart reply from the client's MIME and a reference to the source
 * item being answered. create parses the MIME and picks the source item id. The reply content
 * merger factory, the fixer chain, that id and ReplyType.ReplyTo are then handed to SendMailAction
 * for it to use. Apart from the merger factory and reply type, the path matches the smart forward
 * factory.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.SourceData;
import com.jalretia.mobile.v2.engine.actions.RecipientExtractor;
import com.jalretia.mobile.v2.engine.actions.ReplyType;
import com.jalretia.mobile.v2.engine.actions.SendMailAction;
import com.jalretia.mobile.v2.engine.actions.utils.MailDeduplicator;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.ReplyInfoExtractor;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.mobile.v2.engine.utils.mime.ContentTypeMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.FromHeaderMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.MimeFixerAggregator;
import com.jalretia.mobile.v2.engine.utils.mime.MimeMessageProvider;
import com.jalretia.mobile.v2.engine.utils.mime.NormalizerMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.SetZxMobileHeaderMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.SmartReplyMimeContentMergerFactory;

import java.io.InputStream;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.MailboxManager;

public class SmartReplyActionFactory
{
  /**
   * Applies the from header, normalizer, SetZxMobileHeader and content type fixers in that order,
   * without the calendar sequence fixer that the plain send path adds. It is not applied in create
   * but passed to SendMailAction.
   */
  private final MimeFixerAggregator                   mMimeFixerAggregator;
  private final MimeMessageProvider                   mMimeMessageProvider;
  private final FromHeaderMimeFixer                   mFromHeaderMimeFixer;
  private final NormalizerMimeFixer                   mNormalizerMimeFixer;
  private final SetZxMobileHeaderMimeFixer            mSetZxMobileHeaderMimeFixer;
  private final ContentTypeMimeFixer                  mContentTypeMimeFixer;
  private final SmartReplyMimeContentMergerFactory    mMimeContentMergerFactory;
  private final MailboxManager                        mMailboxManager;
  private final MobileLogHelperFactory                mMobileLogHelperFactory;
  private final RecipientExtractor                    mRecipientExtractor;
  private final MailDeduplicator                      mMailDeduplicator;
  private final ReplyInfoExtractor                    mReplyInfoExtractor;

  @Inject
  public SmartReplyActionFactory(
    MimeMessageProvider mimeMessageProvider,
    FromHeaderMimeFixer fromHeaderMimeFixer,
    NormalizerMimeFixer normalizerMimeFixer,
    SetZxMobileHeaderMimeFixer setZxMobileHeaderMimeFixer,
    ContentTypeMimeFixer contentTypeMimeFixer,
    SmartReplyMimeContentMergerFactory mimeContentMergerFactory,
    MailboxManager mailboxManager,
    MobileLogHelperFactory mobileLogHelperFactory,
    RecipientExtractor recipientExtractor,
    MailDeduplicator mailDeduplicator,
    ReplyInfoExtractor replyInfoExtractor)
  {
    mMimeMessageProvider = mimeMessageProvider;
    mFromHeaderMimeFixer = fromHeaderMimeFixer;
    mNormalizerMimeFixer = normalizerMimeFixer;
    mSetZxMobileHeaderMimeFixer = setZxMobileHeaderMimeFixer;
    mContentTypeMimeFixer = contentTypeMimeFixer;
    mMimeContentMergerFactory = mimeContentMergerFactory;
    mMailboxManager = mailboxManager;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mRecipientExtractor = recipientExtractor;
    mMailDeduplicator = mailDeduplicator;
    mReplyInfoExtractor = replyInfoExtractor;
    // Built once per factory instance from the constructor arguments and shared by every action
    // this factory creates.
    mMimeFixerAggregator = new MimeFixerAggregator(
      fromHeaderMimeFixer,
      normalizerMimeFixer,
      setZxMobileHeaderMimeFixer,
      contentTypeMimeFixer
    );
  }

  /**
   * mimeContent and sourceData are read with getValue and no presence check, so callers must
   * supply both. saveInSent and replaceMime pass straight through to SendMailAction.
   */
  public Action create(
    Context context,
    Optional<SourceData> sourceData,
    Optional<InputStream> mimeContent,
    boolean saveInSent,
    boolean replaceMime )
    throws MimeFixerException
  {
    // Only parsing happens here. The parsed message goes to the action unfixed, together with the
    // aggregator.
    MimeMessage mime = mMimeMessageProvider.getMimeMessage( mimeContent.getValue() );

    String itemId;
    // The item id takes precedence and the long id is the fallback. For example, a source carrying
    // both yields the item id, while one with only a long id yields the long id.
    if ( sourceData.getValue().getItemId().hasValue() )
    {
      itemId = sourceData.getValue().getItemId().getValue();
    }
    else
    {
      itemId = sourceData.getValue().getLongId().getValue();
    }

    // Differs from the forward factory's call only in ReplyType.ReplyTo and the reply merger
    // factory, which mark this send as a reply to the source item.
    Action sendMailAction = new SendMailAction(
      mMailboxManager,
      mMimeContentMergerFactory,
      mMimeFixerAggregator,
      context,
      mime,
      saveInSent,
      replaceMime,
      new Optional<String>(itemId),
      ReplyType.ReplyTo,
      mMobileLogHelperFactory,
      mRecipientExtractor,
      mMailDeduplicator,
      mReplyInfoExtractor
    );

    return sendMailAction;
  }
}
