/*
 * Result of a collection update, holding a key and a collections sync status, and writing itself
 * through its Encoder overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class CollectionUpdateResponseEvent implements Event {

    private final String mKey;
    private final CollectionsSyncStatus mStatus;

    /**
     * Jackson path: filled from the JSON fields key and status.
     */
    @JsonCreator
    public CollectionUpdateResponseEvent(
        @JsonProperty("key") String key,
        @JsonProperty("status") CollectionsSyncStatus status) {
        mKey = key;
        mStatus = status;
    }

    /**
     * Status-only path: the key becomes an empty string, so getKey never returns null for events
     * built here.
     */
    public CollectionUpdateResponseEvent(CollectionsSyncStatus status) {
        mKey = "";
        mStatus = status;
    }

    public String getKey() {
        return mKey;
    }

    public CollectionsSyncStatus getStatus() {
        return mStatus;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this selects the Encoder overload for CollectionUpdateResponseEvent.
        encoder.encode(writer, this);
    }
}
