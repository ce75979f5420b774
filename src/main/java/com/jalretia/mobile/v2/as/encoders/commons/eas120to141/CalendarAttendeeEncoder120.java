/*
 * Writes the attendee list of a calendar event. Each attendee gets a name and email, then an
 * optional status and type mapped to integer codes through the overloaded encode/getValue pairs.
 * When the event has no attendee events, nothing is written at all. The class holds no state,
 * which suits its singleton scope.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.commons.CalendarAttendeeEncoder;
import com.jalretia.mobile.v2.as.events.data.AddAttendeeEventData;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;
import java.util.List;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

@Singleton
public class CalendarAttendeeEncoder120 implements CalendarAttendeeEncoder
{

	private static final int TAG_ATTENDEES = 1031;
	private static final int TAG_ATTENDEE = 1032;
	private static final int TAG_ATTENDEE_NAME = 1034;
	private static final int TAG_ATTENDEE_EMAIL = 1033;
	private static final int TAG_ATTENDEE_STATUS = 1065;
	private static final int TAG_ATTENDEE_TYPE = 1066;

	@Inject
	public CalendarAttendeeEncoder120()
	{

	}

	@Override
	public void encode(AsWriter writer, CalendarEventData syncCommand)
			throws IOException
	{
		// Without attendee events no empty attendees container is emitted.
		if (syncCommand.hasAttendeeEvents())
		{
			List<AddAttendeeEventData> attendees = syncCommand.getAttendeeEvents();
			writer.writeTagWithContent(TAG_ATTENDEES);
			for (AddAttendeeEventData attendee : attendees)
			{
				writer.writeTagWithContent(TAG_ATTENDEE);
				writer.writeTagWithContent(TAG_ATTENDEE_NAME, attendee.getAttendeeName());
				writer.writeTagWithContent(TAG_ATTENDEE_EMAIL, attendee.getAttendeeEmail());
				if (attendee.hasAttendeeStatus())
				{
					encode(writer, attendee.getAttendeeStatus().getValue());
				}
				if (attendee.hasAttendeeType())
				{
					encode(writer, attendee.getAttendeeType().getValue());
				}
				// Closes this attendee; the end tag after the loop closes the attendees container.
				writer.writeEndTag();
			}
			writer.writeEndTag();
		}
	}

	public void encode(AsWriter writer, AttendeeInviteStatus status)
			throws IOException
	{
		writer.writeTagWithContent(TAG_ATTENDEE_STATUS, getValue(status));
	}

	/**
	 * Status mapping: TENTATIVE→2, ACCEPTED→3, DECLINED→4, WAITING→5, and any other status→0
	 * rather than an error.
	 */
	private int getValue(AttendeeInviteStatus status)
	{
		switch (status){
			case TENTATIVE:
				return 2;
			case DECLINED:
				return 4;
			case WAITING:
				return 5;
			case ACCEPTED:
				return 3;
			default:
				return 0;
		}
	}

	public void encode(AsWriter writer, AttendeeType type)
			throws IOException
	{
		writer.writeTagWithContent(TAG_ATTENDEE_TYPE, getValue(type));
	}

	/**
	 * Type mapping: Required→1, Optional→2, Resource→3. Any other type throws, leaving the
	 * attendee element unclosed in the output.
	 */
	private int getValue(AttendeeType type)
	{
		switch (type){
			case Required:
				return 1;
			case Optional:
				return 2;
			case Resource:
				return 3;
			default:
				throw new RuntimeException();
		}
	}

}
