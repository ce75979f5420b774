/*
 * Writes a flag element on every call: status 2 when flagged, 0 otherwise, always together with
 * the fixed follow-up flag-type string, so an unflagged item still gets an explicit element.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.MailFlagEncoder;

import java.io.IOException;

@Singleton
public class MailFlagEncoder120 implements MailFlagEncoder
{

	private static final int TAG_FLAG = 570;
	private static final int TAG_STATUS = 571;
	private static final int TAG_FLAG_TYPE = 573;
	private static final String FLAG_TYPE = "Flag for follow up";

	@Override
	public void encode(AsWriter writer, boolean flag)
			throws IOException
	{
		writer.writeTagWithContent(TAG_FLAG);
		{
			writer.writeTagWithContent(TAG_STATUS, flag?2:0);
			writer.writeTagWithContent(TAG_FLAG_TYPE, FLAG_TYPE);
		}
		writer.writeEndTag();

	}
}
