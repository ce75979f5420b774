/*
 * Holds one newly added task as a server id plus its task payload, and writes itself out by
 * handing itself to an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.TaskEventData;

import java.io.IOException;

public class AddNewTaskEvent implements Event {
    private final String mServerId;
    private final TaskEventData mTaskEventData;

    /**
     * Jackson fills this from serverId and taskEventData; both are stored as given, without
     * checks.
     */
    @JsonCreator
    public AddNewTaskEvent(
        @JsonProperty("serverId") String serverId,
        @JsonProperty("taskEventData") TaskEventData taskEventData
    ) {
        mServerId = serverId;
        mTaskEventData = taskEventData;
    }

    public String getServerId() {
        return mServerId;
    }

    public TaskEventData getTaskEventData() {
        return mTaskEventData;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this lets the Encoder choose its overload for AddNewTaskEvent, which does the
        // actual writing.
        encoder.encode(writer, this);
    }
}
