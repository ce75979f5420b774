/*
 * Replaces a message's TO, CC and BCC recipients with whatever RecipientExtractor returns for each
 * type, then saves the changes. Because saveChanges lets JavaMail assign a fresh Message-ID, the
 * original ID is written back afterwards, but only when it was present and non-empty.
 */
package com.jalretia.mobile.v2.engine.mime;

import com.jalretia.mobile.v2.engine.actions.RecipientExtractor;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

public class MimeNormalizer
{

	private final RecipientExtractor mRecipientExtractor;

	public MimeNormalizer(RecipientExtractor recipientExtractor)
	{
		mRecipientExtractor = recipientExtractor;
	}

	public MimeMessage normalize(MimeMessage msg)
					throws MessagingException
	{
		final String originalMessageId = msg.getMessageID();
		normalizeDestinations(msg);
		msg.saveChanges();
		if((originalMessageId != null) && (!originalMessageId.isEmpty()))
		{
			msg.setHeader("Message-ID", originalMessageId);
		}
		return msg;
	}

	private void normalizeDestinations(MimeMessage msg)
					throws MessagingException
	{
		final Message.RecipientType[] recipientTypes = {
				Message.RecipientType.TO,
				Message.RecipientType.CC,
				Message.RecipientType.BCC
		};
		for(Message.RecipientType recipientType : recipientTypes)
		{
			final Address[] addresses =
							mRecipientExtractor.extractRecipient(msg, recipientType);
			// Each type is overwritten, so the extractor's result fully decides that type's
			// recipients.
			msg.setRecipients(recipientType, addresses);
		}
	}
}
