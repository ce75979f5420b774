/*
 * Turns a client's raw MIME upload into the actions that send it. create parses the stream and
 * runs it through a chain of MIME fixers, then inspects the fixed message for a calendar. When
 * that calendar's method is a reply, a MeetingResponseAction is placed in the list ahead of the
 * SendMailAction. The fixer chain is built once in the constructor and shared by every call on
 * this singleton.
 */
package com.jalretia.mobile.v2.engine.actions.factories;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.assembler.Action;
import com.jalretia.mobile.v2.engine.actions.MeetingResponseAction;
import com.jalretia.mobile.v2.engine.actions.RecipientExtractor;
import com.jalretia.mobile.v2.engine.actions.SendMailAction;
import com.jalretia.mobile.v2.engine.actions.utils.MailDeduplicator;
import com.jalretia.mobile.v2.engine.actions.utils.MobileLogHelperFactory;
import com.jalretia.mobile.v2.engine.actions.utils.ReplyInfoExtractor;
import com.jalretia.mobile.v2.engine.calendar.CalendarDataExtractorFactory;
import com.jalretia.mobile.v2.engine.exceptions.MimeFixerException;
import com.jalretia.mobile.v2.engine.mime.CalendarSequenceMimeFixer;
import com.jalretia.mobile.v2.engine.mime.MimeCalendarExtractor;
import com.jalretia.mobile.v2.engine.mime.MimeCalendarExtractorFactory;
import com.jalretia.mobile.v2.engine.utils.mime.ContentTypeMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.FromHeaderMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.MimeFixerAggregator;
import com.jalretia.mobile.v2.engine.utils.mime.MimeMessageProvider;
import com.jalretia.mobile.v2.engine.utils.mime.NormalizerMimeFixer;
import com.jalretia.mobile.v2.engine.utils.mime.SetZxMobileHeaderMimeFixer;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.openzal.zal.Mailbox;
import org.openzal.zal.MailboxManager;
import org.openzal.zal.OperationContext;
import org.openzal.zal.Provisioning;

@Singleton
public class SendmailActionFactory
{
  private final MimeMessageProvider          mMimeMessageProvider;
  /**
   * Holds the fixers applied to each message, with the calendar sequence fixer first, then the
   * from header, normalizer, SetZxMobileHeader and content type fixers. The smart reply and
   * forward factories build their chains without the calendar sequence fixer.
   */
  private final MimeFixerAggregator          mMimeFixerAggregator;
  private final MimeCalendarExtractorFactory mMimeCalendarExtractorFactory;
  private final CalendarDataExtractorFactory mCalendarDataExtractorFactory;
  private final MailboxManager               mMailboxManager;
  private final Provisioning                 mProvisioning;
  private final MobileLogHelperFactory       mMobileLogHelperFactory;
  private final RecipientExtractor           mRecipientExtractor;
  private final MailDeduplicator             mMailDeduplicator;
  private final ReplyInfoExtractor           mReplyInfoExtractor;

  @Inject
  public SendmailActionFactory(
    MimeMessageProvider mimeMessageProvider,
    FromHeaderMimeFixer fromHeaderMimeFixer,
    NormalizerMimeFixer normalizerMimeFixer,
    SetZxMobileHeaderMimeFixer setZxMobileHeaderMimeFixer,
    ContentTypeMimeFixer contentTypeMimeFixer,
    CalendarSequenceMimeFixer calendarSequenceMimeFixer,
    MimeCalendarExtractorFactory mimeCalendarExtractorFactory,
    CalendarDataExtractorFactory calendarDataExtractorFactory,
    MailboxManager mailboxManager,
    Provisioning provisioning,
    MobileLogHelperFactory mobileLogHelperFactory,
    RecipientExtractor recipientExtractor,
    MailDeduplicator mailDeduplicator,
    ReplyInfoExtractor replyInfoExtractor)
  {
    mMimeMessageProvider = mimeMessageProvider;
    mMimeCalendarExtractorFactory = mimeCalendarExtractorFactory;
    mCalendarDataExtractorFactory = calendarDataExtractorFactory;
    mMailboxManager = mailboxManager;
    mProvisioning = provisioning;
    mMobileLogHelperFactory = mobileLogHelperFactory;
    mRecipientExtractor = recipientExtractor;
    mMailDeduplicator = mailDeduplicator;
    mReplyInfoExtractor = replyInfoExtractor;
    mMimeFixerAggregator = new MimeFixerAggregator(
      calendarSequenceMimeFixer,
      fromHeaderMimeFixer,
      normalizerMimeFixer,
      setZxMobileHeaderMimeFixer,
      contentTypeMimeFixer
    );
  }

  /**
   * Returns one or two actions, and when a meeting response is present it always comes first.
   * saveInSent is passed unchanged to SendMailAction.
   */
  public List<Action> create(
    Context context,
    InputStream mimeContent,
    Boolean saveInSent
  ) throws MimeFixerException
  {
    // The message is fixed before the calendar extractor sees it, so calendar detection and both
    // actions work on the repaired MIME rather than the raw stream.
    MimeMessage mimeMessage = getFixedMimeMessage( context , mimeContent );
    List<Action>                actionList               = new ArrayList<>();
    MimeCalendarExtractor       mimeCalendarExtractor    = mMimeCalendarExtractorFactory.create( mimeMessage );
    // The operation context and the mailbox come from two separate getters on the context, the
    // acting account and the target account, so the meeting response works in the target's mailbox
    // under the acting account's context.
    OperationContext            operationContext         = new OperationContext( context.getAccount() );
    Mailbox                     mailbox                  = mMailboxManager.getMailboxByAccount( context.getTargetAccount() );
    boolean hasMeetingResponse = hasMeetingResponse( mimeCalendarExtractor );
    if( hasMeetingResponse )
    {
      // Stays empty when the message has no To recipients or reading them fails, and the calendar
      // data extractor then receives an empty string.
      String mailRecipient = "";
      try
      {
        Address[] recipients = mimeMessage.getRecipients( Message.RecipientType.TO );
        if(recipients != null && recipients.length > 0)
        {
          // Only the first To address is used: for a message sent to three recipients, only the
          // first one is passed on.
          mailRecipient = ((InternetAddress)recipients[0]).getAddress();
        }
      }
      catch(MessagingException msgExc) {}
      actionList.add(
        new MeetingResponseAction(
          mCalendarDataExtractorFactory.create( mimeCalendarExtractor.getCalendar(), mailRecipient ),
          mProvisioning,
          mailbox,
          operationContext
        )
      );
    }
    actionList.add( new SendMailAction(context, mMailboxManager, mimeMessage, saveInSent, mMobileLogHelperFactory, mRecipientExtractor, mMailDeduplicator, mReplyInfoExtractor ) );
    return actionList;
  }

  private MimeMessage getFixedMimeMessage( Context context, InputStream mime ) throws MimeFixerException
  {
    return mMimeFixerAggregator.fix( context, mMimeMessageProvider.getMimeMessage( mime ) );
  }

  /**
   * True only when the message carries a calendar whose method equals reply ignoring case, so
   * REPLY or Reply match while REQUEST or CANCEL do not. A MessagingException while reading the
   * calendar counts as no meeting response, and the mail is then sent alone.
   */
  private boolean hasMeetingResponse( MimeCalendarExtractor mimeCalendarExtractor )
  {
    try
    {
      if( !mimeCalendarExtractor.hasCalendar() )
      {
        return false;
      }
      return mimeCalendarExtractor.getCalendar().getMethod().equalsIgnoreCase( "reply" );
    }
    catch( MessagingException e )
    {
      return false;
    }
  }
}
