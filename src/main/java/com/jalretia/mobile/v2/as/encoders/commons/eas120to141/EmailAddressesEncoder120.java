/*
 * Writes an email-addresses container holding one SMTP address element per address in the event's
 * list. The primary-address encoder then writes into the same container before it is closed.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.EmailAddressesEncoder;
import com.jalretia.mobile.v2.as.encoders.commons.PrimarySmtpAddressEncoder;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;

import java.io.IOException;

public class EmailAddressesEncoder120 implements EmailAddressesEncoder
{
	private static final int EMAIL_ADDRESSES = 4638;
	private static final int SMTP_ADDRESS = 4639;
	private final PrimarySmtpAddressEncoder mPrimarySmtpAddressEncoder;

	public EmailAddressesEncoder120(PrimarySmtpAddressEncoder primarySmtpAddressEncoder)
	{
		mPrimarySmtpAddressEncoder = primarySmtpAddressEncoder;
	}

	@Override
	public void encode(AsWriter writer, SettingsUserInformationEvent event)
			throws IOException
	{
		// With an empty address list the container still appears, holding only what the
		// primary-address encoder writes.
		writer.writeTagWithContent(EMAIL_ADDRESSES);
		for(String address: event.getEmailAddressList())
		{
			writer.writeTagWithContent(SMTP_ADDRESS, address);
		}
		// Must run before writeEndTag so the primary address lands inside the container.
		mPrimarySmtpAddressEncoder.encode(writer, event);
		writer.writeEndTag();
	}
}
