/*
 * Writes a single content-class element: the calendar-message class when the item has a meeting
 * response, the plain message class otherwise.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.ContentClassEncoder;

import java.io.IOException;

public class ContentClassEncoder120 implements ContentClassEncoder
{
	private static final int TAG_CONTENT_CLASS = 572;

	private static final String CONTENT_CLASS_MESSAGE = "urn:content-classes:message";
	private static final String CONTENT_CLASS_CALENDARMESSAGE = "urn:content-classes:calendarmessage";

	@Override
	public void encode(AsWriter writer, boolean hasMeetingResponse)
			throws IOException
	{
		if (hasMeetingResponse)
		{
			writer.writeTagWithContent(TAG_CONTENT_CLASS, CONTENT_CLASS_CALENDARMESSAGE);
		}
		else
		{
			writer.writeTagWithContent(TAG_CONTENT_CLASS, CONTENT_CLASS_MESSAGE);
		}
	}
}
