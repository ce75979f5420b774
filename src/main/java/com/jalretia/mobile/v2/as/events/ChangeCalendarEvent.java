/*
 * Same shape as the add event for calendars: a server id plus a calendar payload. Only its type
 * differs, which makes the Encoder pick a separate overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;

import java.io.IOException;

public class ChangeCalendarEvent implements Event {

    private final String mServerId;
    private final CalendarEventData mCalendarEventData;

    /**
     * Jackson fills this from serverId and calendarEventData; both are stored unchecked.
     */
    @JsonCreator
    public ChangeCalendarEvent(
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
        // Passing this selects the Encoder overload for ChangeCalendarEvent.
        encoder.encode(writer, this);
    }

}
