/*
 * Answers a fetch of one calendar item. It carries the item's server id, a sync status and a
 * calendar payload wrapped in the project's Optional type, and writes itself through an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.CalendarEventData;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class CalendarFetchResponseEvent implements Event {
    private final String mServerId;
    private final SyncStatus mStatus;
    private final Optional<CalendarEventData> mCalendarEventData;

    @JsonCreator
    public CalendarFetchResponseEvent(
        @JsonProperty("serverId") @NotNull String serverId,
        @JsonProperty("status") @NotNull SyncStatus status,
        @JsonProperty("calendarEventData") Optional<CalendarEventData> calendarEventData
    ) {
        mServerId = serverId;
        mStatus = status;
        mCalendarEventData = calendarEventData;
    }

    public String getServerId() {
        return mServerId;
    }

    public Optional<CalendarEventData> getCalendarEventData() {
        return mCalendarEventData;
    }

    public SyncStatus getStatus() {
        return mStatus;
    }

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        // Routes to the Encoder overload for CalendarFetchResponseEvent.
        encoder.encode(writer, this);
    }

}
