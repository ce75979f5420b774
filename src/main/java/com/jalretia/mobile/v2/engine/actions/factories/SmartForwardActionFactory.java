/*
 * Builds the send action for a smart forward from the client's MIME and a reference to a source
 * item. create only parses the MIME and resolves the source item id. The fixer chain, the forward
 * content merger factory, that id and ReplyType.ForwardTo are then all handed to SendMailAction
 * for it to use. Unlike the plain send path, no fixing happens in this class.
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
import com.jalretia.mobile.v2.engine.utils.mime.SmartForwardMimeContentMergerFactory;

import java.io.InputStream;

import javax.mail.internet.MimeMessage;

import org.openzal.zal.MailboxManager;

public class SmartForwardActionFactory
{
  /**
   * Uses the same fixers as the plain send path minus the calendar sequence fixer, in from header,
   * normalizer, SetZxMobileHeader and content type order. It is not applied in create but passed
   * to SendMailAction.
   */
  private final MimeFixerAggregator                   mMimeFixerAggregator;
  private final MimeMessageProvider                   mMimeMessageProvider;
  private final SmartForwardMimeContentMergerFactory  mMimeContentMergerFactory;
  private final MailboxManager                        mMailboxManager;
  private final MobileLogHelperFactory                mMobileLogHelperFactory;
  private final RecipientExtractor                    mRecipientExtractor;
  private final MailDeduplicator                      mMailDeduplicator;
  private final ReplyInfoExtractor                    mReplyInfoExtractor;

  @Inject
  public SmartForwardActionFactory(
    MimeMessageProvider mimeMessageProvider,
    FromHeaderMimeFixer fromHeaderMimeFixer,
    NormalizerMimeFixer normalizerMimeFixer,
    SetZxMobileHeaderMimeFixer setZxMobileHeaderMimeFixer,
    ContentTypeMimeFixer contentTypeMimeFixer,
    SmartForwardMimeContentMergerFactory mimeContentMergerFactory,
    MailboxManager mailboxManager,
    MobileLogHelperFactory mobileLogHelperFactory,
    RecipientExtractor recipientExtractor,
    MailDeduplicator mailDeduplicator,
    ReplyInfoExtractor replyInfoExtractor)
  {
    mMimeMessageProvider = mimeMessageProvider;
    mMimeContentMergerFactory = mimeContentMergerFactory;
    mMailboxManager = mailboxManager;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mRecipientExtractor = recipientExtractor;
    mMailDeduplicator = mailDeduplicator;
    mReplyInfoExtractor = replyInfoExtractor;
    mMimeFixerAggregator = new MimeFixerAggregator(
      fromHeaderMimeFixer,
      normalizerMimeFixer,
      setZxMobileHeaderMimeFixer,
      contentTypeMimeFixer
    );
  }

  /**
   * mimeContent and sourceData are read with getValue and no presence check, so callers must
   * supply both. saveInSent and replaceMime pass straight through to the action.
   */
  public Action create(
    Context context,
    Optional<SourceData> sourceData,
    Optional<InputStream> mimeContent,
    boolean saveInSent,
    boolean replaceMime )
    throws MimeFixerException
  {
    // The MIME is only parsed here and not fixed, because the fixer chain travels with the action
    // instead.
    MimeMessage mime = mMimeMessageProvider.getMimeMessage( mimeContent.getValue() );

    String itemId;
    // The item id wins when present, and otherwise the long id is used. For example, a source with
    // both set yields the item id, and one with only a long id yields that long id. The chosen id
    // is rewrapped in a new Optional for SendMailAction.
    if ( sourceData.getValue().getItemId().hasValue() )
    {
      itemId = sourceData.getValue().getItemId().getValue();
    }
    else
    {
      itemId = sourceData.getValue().getLongId().getValue();
    }

    Action sendMailAction = new SendMailAction(
      mMailboxManager,
      mMimeContentMergerFactory,
      mMimeFixerAggregator,
      context,
      mime,
      saveInSent,
      replaceMime,
      new Optional<String>(itemId),
      ReplyType.ForwardTo,
      mMobileLogHelperFactory,
      mRecipientExtractor,
      mMailDeduplicator,
      mReplyInfoExtractor
    );

    return sendMailAction;
  }
}
