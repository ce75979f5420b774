/*
 * Writes an attachments container for an email, with one attachment element per entry. Each
 * element holds the file reference, size, display name and method code, plus the content id when
 * present and an inline marker for inline attachments. Nothing is written when the email has no
 * attachment data.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAttachmentsEncoder;
import com.jalretia.mobile.v2.as.events.data.AttachmentEventData;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;
import java.util.List;

@Singleton
public class EmailAttachmentsEncoder120 implements EmailAttachmentsEncoder
{


	private static final int TAG_ATTACHMENTS = 4366;
	private static final int TAG_ATTACHMENT = 4367;
	private static final int TAG_FILE_REFERENCE = 4369;
	private static final int TAG_ATTACHMENT_SIZE = 4364;
	private static final int TAG_DISPLAY_NAME = 4368;
	private static final int TAG_ATTACHMENT_METHOD = 4370;
	private static final int TAG_ATTACHMENT_CONTENT_ID = 4371;
	private static final int TAG_ATTACHMENT_IS_INLINE = 4373;

	@Override
	public void encode(AsWriter writer, EmailEventData syncCommand)
			throws IOException
	{
		if(syncCommand.hasAttachmentDataEvent())
		{
			writer.writeTagWithContent(TAG_ATTACHMENTS);
			List<AttachmentEventData> attachments = syncCommand.getAttachmentData();
			for(AttachmentEventData attachment: attachments)
			{
				writer.writeTagWithContent(TAG_ATTACHMENT);
				writer.writeTagWithContent(TAG_FILE_REFERENCE, attachment.getAttachmentReference());
				// intValue narrows the size to an int for the writer.
				writer.writeTagWithContent(TAG_ATTACHMENT_SIZE, attachment.getAttachmentSize().intValue());
				writer.writeTagWithContent(TAG_DISPLAY_NAME, attachment.getAttachmentFileName());
				writer.writeTagWithContent(TAG_ATTACHMENT_METHOD, getValue(attachment.getMethod()));
				if(attachment.getAttachmentContentId().hasValue())
				{
					writer.writeTagWithContent(TAG_ATTACHMENT_CONTENT_ID, attachment.getAttachmentContentId().getValue());
				}
				// Inline and Attachment share method code 1, so this marker is the only thing that
				// tells them apart in the output.
				if(attachment.getMethod().equals(AttachmentEventData.Method.Inline))
				{
					writer.writeTagWithContent(TAG_ATTACHMENT_IS_INLINE, 1);
				}
				writer.writeEndTag();
			}
			writer.writeEndTag();
		}
	}

	/**
	 * Inline and Attachment→1, Embedded→5. Any other method throws a RuntimeException.
	 */
	private int getValue(AttachmentEventData.Method method)
	{
		switch (method)
		{
			case Inline:
			case Attachment:

				return 1;
			case Embedded:
				return 5;
			default:
				throw new RuntimeException();
		}
	}
}
