/*
 * Result of a collection delete, holding a sync key and a collections sync status, and writing
 * itself through its Encoder overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.CollectionsSyncStatus;

import java.io.IOException;

public class CollectionDeleteEvent implements Event {

    private final String mSyncKey;
    private final CollectionsSyncStatus mStatus;

    @JsonCreator
    public CollectionDeleteEvent(
        @JsonProperty("syncKey") String synckey,
        @JsonProperty("status") CollectionsSyncStatus status
    ) {
        mSyncKey = synckey;
        mStatus = status;
    }


    /**
     * Status-only path: the sync key is set to an empty string instead of being left null.
     */
    public CollectionDeleteEvent(CollectionsSyncStatus status) {
        mStatus = status;
        mSyncKey = "";
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public CollectionsSyncStatus getStatus() {
        return mStatus;
    }

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        // Passing this selects the Encoder overload for CollectionDeleteEvent.
        encoder.encode(writer, this);
    }
}
