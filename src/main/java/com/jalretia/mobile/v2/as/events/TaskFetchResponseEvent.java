/*
 * Result of a task fetch: an optional server id, a status and optional task data, written through
 * the matching Encoder overload. Jackson can build it from JSON using the three named properties,
 * which map one to one onto the constructor arguments.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.TaskEventData;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class TaskFetchResponseEvent implements Event {

    /**
     * Status is the one part not wrapped in Optional, so the server id and task data may be absent
     * while the status is always a plain value.
     */
    private final Optional<String> mServerId;
    private final SyncStatus mStatus;
    private final Optional<TaskEventData> mTaskEventData;

    @JsonCreator
    public TaskFetchResponseEvent(@JsonProperty("serverId") final Optional<String> serverId,
                                  @JsonProperty("status") @NotNull final SyncStatus status,
                                  @JsonProperty("taskEventData") final Optional<TaskEventData> taskEventData) {
        mServerId = serverId;
        mStatus = status;
        mTaskEventData = taskEventData;
    }

    public Optional<String> getServerId() {
        return mServerId;
    }

    public SyncStatus getStatus() {
        return mStatus;
    }

    public Optional<TaskEventData> getTaskEventData() {
        return mTaskEventData;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
