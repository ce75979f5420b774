/*
 * Result of a collection create. It holds a key, a collections sync status and a server id, and
 * has a second constructor for results that carry only a status.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class CollectionCreateEvent implements Event {

    private final String mKey;
    private final CollectionsSyncStatus mStatus;
    private final String mServerId;

    /**
     * Jackson path: all three fields are filled from the JSON fields key, status and serverId.
     */
    @JsonCreator
    public CollectionCreateEvent(
        @JsonProperty("key") String key,
        @JsonProperty("status") CollectionsSyncStatus status,
        @JsonProperty("serverId") String serverId) {
        mKey = key;
        mStatus = status;
        mServerId = serverId;
    }

    /**
     * Status-only path: the key and server id become empty strings, so their getters return ""
     * rather than null in this case.
     */
    public CollectionCreateEvent(CollectionsSyncStatus status) {
        mKey = "";
        mServerId = "";
        mStatus = status;
    }

    public String getKey() {
        return mKey;
    }

    public CollectionsSyncStatus getStatus() {
        return mStatus;
    }

    public String getServerId() {
        return mServerId;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this selects the Encoder overload for CollectionCreateEvent.
        encoder.encode(writer, this);
    }
}
