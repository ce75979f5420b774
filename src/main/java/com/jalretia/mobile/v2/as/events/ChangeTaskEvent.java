/*
 * Same shape as the add event for tasks: a server id plus a task payload. Only its type differs,
 * which makes the Encoder pick a separate overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.TaskEventData;

import java.io.IOException;

public class ChangeTaskEvent implements Event {
    private final String mServerId;
    private final TaskEventData mTaskEventData;

    /**
     * Jackson fills this from serverId and taskEventData; both are stored unchecked.
     */
    @JsonCreator
    public ChangeTaskEvent(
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
        // Passing this selects the Encoder overload for ChangeTaskEvent.
        encoder.encode(writer, this);
    }
}
