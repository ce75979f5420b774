/*
 * Sends a client-submitted MIME message through the context account's mailbox and reports the
 * result as a mail status event. The message is first merged with an optional original item, using
 * a merger chosen by the replace flag, and then passed through the fixer aggregator. Sending is
 * guarded by the deduplicator, which locks on the Message-ID read from the unmerged message. A
 * repeated Message-ID is answered with Success without sending. Any exception inside the guarded
 * block unlocks the ID and is encoded as InternalServerError.
 */
package com.jalretia.mobile.v2.engine.actions;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.StatusCode;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.StatusMailEvent;
import com.jalretia.mobile.v2.engine.ItemId;
import com.jalretia.mobile.v2.engine.actions.utils.MailDeduplicator;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelper;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.ReplyInfo;
import com.jalretia.mobile.v2.engine.actions.utils.ReplyInfoExtractor;
import com.jalretia.mobile.v2.engine.utils.mime.DoNothingMimeContentMergerFactory;
import com.jalretia.mobile.v2.engine.utils.mime.MimeContentMergerFactory;
import com.jalretia.mobile.v2.engine.utils.mime.MimeFixerAggregator;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;

public class SendMailAction implements Action
{

  private final MimeMessage              mMimeContent;
  private final MailboxManager           mMailboxManager;
  private final RecipientExtractor       mRecipientExtractor;
  /**
   * Parsed once in the constructor. It is empty when the client named no original message, and the
   * merger and the reply-info extractor then receive an empty Optional.
   */
  private final Optional<ItemId>         mOriginalMessageId;
  private final Boolean                  mSaveInSent;
  private final MimeContentMergerFactory mMimeContentMergerFactory;
  private final MimeFixerAggregator      mMimeFixerAggregator;
  private final Context                  mContext;
  private final Boolean                  mReplaceMime;
  private final MobileLogHelperFactory   mMobileLogHelperFactory;
  private final MailDeduplicator         mMailDeduplicator;
  private final ReplyInfoExtractor mReplyInfoExtractor;
  /**
   * Passed to the reply-info extractor together with the original item ID. The shorter
   * constructors fix it to ReplyType.Unknown.
   */
  private       ReplyType          mReplyType;

  public SendMailAction(
      final Context context,
      final MailboxManager mailboxManager,
      final MimeMessage mimeContent,
      final Boolean saveInSent,
      final MobileLogHelperFactory mobileLogHelperFactory,
      final RecipientExtractor recipientExtractor,
      final MailDeduplicator mailDeduplicator,
      final ReplyInfoExtractor replyInfoExtractor
  )
  {
    // Defaults the fixer aggregator to a new MimeFixerAggregator and otherwise delegates to the
    // constructor below.
    this(
        context,
        mailboxManager,
        new MimeFixerAggregator(),
        mimeContent,
        saveInSent,
        mobileLogHelperFactory,
        recipientExtractor,
        mailDeduplicator,
        replyInfoExtractor
    );
  }

  public SendMailAction(
      final Context context,
      final MailboxManager mailboxManager,
      final MimeFixerAggregator mimeFixerAggregator,
      final MimeMessage mimeContent,
      final Boolean saveInSent,
      final MobileLogHelperFactory mobileLogHelperFactory,
      final RecipientExtractor recipientExtractor,
      final MailDeduplicator mailDeduplicator,
      final ReplyInfoExtractor replyInfoExtractor
  )
  {
    // Plain-send shape: a merger factory that does nothing, no MIME replacement, no original
    // message and ReplyType.Unknown. saveInSent is unboxed here, so a null Boolean throws
    // NullPointerException.
    this(
        mailboxManager,
        new DoNothingMimeContentMergerFactory(),
        mimeFixerAggregator,
        context,
        mimeContent,
        saveInSent,
        false,
        new Optional<String>(),
        ReplyType.Unknown,
        mobileLogHelperFactory,
        recipientExtractor,
        mailDeduplicator,
        replyInfoExtractor
    );
  }


  public SendMailAction(
      final MailboxManager mailboxManager,
      final MimeContentMergerFactory mimeContentMergerFactory,
      final MimeFixerAggregator mimeFixerAggregator,
      final Context context,
      final MimeMessage mime,
      final boolean saveInSent,
      final boolean replaceMime,
      final Optional<String> originalMessageId,
      final ReplyType replyType,
      final MobileLogHelperFactory mobileLogHelperFactory,
      final RecipientExtractor recipientExtractor,
      final MailDeduplicator mailDeduplicator,
      final ReplyInfoExtractor replyInfoExtractor
  )
  {
    mRecipientExtractor = recipientExtractor;
    mMailboxManager = mailboxManager;
    mMimeContentMergerFactory = mimeContentMergerFactory;
    mMimeFixerAggregator = mimeFixerAggregator;
    mContext = context;
    mReplaceMime = replaceMime;
    mSaveInSent = saveInSent;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mMailDeduplicator = mailDeduplicator;
    mMimeContent = mime;
    mReplyType = replyType;
    // The ID is converted here, so any exception from ItemId.fromString surfaces from the
    // constructor rather than from execute.
    if (originalMessageId.hasValue())
    {
      mOriginalMessageId = new Optional<>(ItemId.fromString(originalMessageId.getValue()));
    }
    else
    {
      mOriginalMessageId = new Optional<>();
    }

    mReplyInfoExtractor = replyInfoExtractor;
  }


  @Override
  public void execute(AsWriter doc, Encoder encoder) throws Exception
  {

    Mailbox mailbox = mMailboxManager.getMailboxByAccount(mContext.getAccount());
    MobileLogHelper mobileLogHelper = mMobileLogHelperFactory.create(mailbox);

    // Read before merging and fixing, so deduplication and logging key on the client's Message-ID
    // rather than on the prepared message's headers.
    String messageId = mMimeContent.getMessageID();

    // Merging and fixing run before the ID is locked and outside the try block. Exceptions from
    // them leave execute directly, with no status event encoded.
    MimeMessage messageToBeSent = mMimeContentMergerFactory.make(
        mContext,
        mReplaceMime
    ).merge(mailbox, mOriginalMessageId, mMimeContent);

    messageToBeSent = mMimeFixerAggregator.fix(mContext, messageToBeSent);

    try
    {
      // A false result means the ID is already locked, so the message is treated as already sent.
      if (mMailDeduplicator.lockMessageId(messageId))
      {
        // The size is logged in whole kilobytes: a 1500-byte message logs 1 kB.
        // MimeMessage.getSize returns -1 when the size is unknown, which divides to 0.
        mobileLogHelper.add("Sending email with size ").add(messageToBeSent.getSize() / 1024)
            .add(" kB ").add("From: ")
            .add(StringUtils.join(messageToBeSent.getHeader("From"), ", ")).add(" | ")
            .add("To: ").add(
            mRecipientExtractor.extractRecipientAsString(
                messageToBeSent,
                Message.RecipientType.TO
            )
        ).add(" | ").add("Cc: ").add(
            mRecipientExtractor.extractRecipientAsString(
                messageToBeSent,
                Message.RecipientType.CC
            )
        ).add(" | ").add("Bcc: ").add(
            mRecipientExtractor.extractRecipientAsString(
                messageToBeSent,
                Message.RecipientType.BCC
            )

        ).add(" | Message-ID: ").add(messageId).info();

        // Built from the unmerged client message and the original ID, not from the prepared
        // message.
        ReplyInfo replyInfo = mReplyInfoExtractor.extract(
            mOriginalMessageId,
            mReplyType,
            mMimeContent,
            mailbox
        );
        // Sends the merged and fixed message. The save-in-Sent flag comes from this action, and
        // the reply target ID and reply type code come from the extracted reply info.
        mailbox.sendMimeMessage(
            mailbox.newOperationContext(),
            mSaveInSent,
            messageToBeSent,
            null,
            replyInfo.getZimbraId(),
            replyInfo.getReplyType().getCode(),
            false
        );
        encoder.encode(doc, new StatusMailEvent(StatusCode.Success));

        mobileLogHelper.add("Email sent correctly").info();
      }
      else
      {
        mobileLogHelper.add(
            "Email with same Message-ID already sent, ignoring the email, Message-ID: ").add(
            messageId).info();
        // A duplicate still reports Success, so a client that resends the same message sees no
        // error.
        encoder.encode(doc, new StatusMailEvent(StatusCode.Success));
      }
    }
    catch (Exception ex)
    {
      // Releasing the lock lets a later retry with the same Message-ID be sent instead of being
      // ignored as a duplicate.
      mMailDeduplicator.unlockMessageId(messageId);
      mobileLogHelper.add("Unable to send email: ").add(ex.getMessage()).err(ex);
      encoder.encode(doc, new StatusMailEvent(StatusCode.InternalServerError));
    }
  }

  @Override
  public String toString()
  {
    return getClass().getSimpleName();
  }
}
