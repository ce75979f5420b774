/*
 * Holds one newly added calendar item as a server id plus its calendar payload, and writes itself
 * out by handing itself to an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;

public class AddNewCalendarEvent implements Event {

    private final String mServerId;
    private final CalendarEventData mCalendarEventData;

    /**
     * Jackson calls this with the JSON fields serverId and calendarEventData; nothing here checks
     * them, so a missing field is stored as null.
     */
    @JsonCreator
    public AddNewCalendarEvent(
        @JsonProperty("serverId") String serverId,
        @JsonProperty("calendarEventData") CalendarEventData calendarEventData
    ) {
        mServerId = serverId;
        mCalendarEventData = calendarEventData;
    }

    public String getServerId() {
        return mServerId;
    }

    public CalendarEventData getCalendarEventData() {
        return mCalendarEventData;
    }

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        // Passing this picks the Encoder overload for AddNewCalendarEvent, so the actual encoding
        // logic lives in the encoder, not here.
        encoder.encode(writer, this);
    }

}
