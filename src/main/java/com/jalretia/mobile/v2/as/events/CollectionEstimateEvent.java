/*
 * Carries an item-count estimate for one collection together with its estimate status. Two
 * constructors cover the case with a count and the case without one, and the event writes itself
 * through an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.ItemEstimateStatus;

import java.io.IOException;

public class CollectionEstimateEvent implements Event {

    private final ItemEstimateStatus mStatus;
    private final String mCollectionId;
    /**
     * A plain int, so the estimate is never null; the two-argument constructor leaves it at 0.
     */
    private final int mEstimate;

    public String getCollectionId() {
        return mCollectionId;
    }

    public int getEstimate() {
        return mEstimate;
    }

    public ItemEstimateStatus getStatus() {
        return mStatus;
    }

    /**
     * For results with no count, such as a status-only reply; the estimate is fixed at 0.
     */
    public CollectionEstimateEvent(ItemEstimateStatus status, String collectionId) {
        mStatus = status;
        mCollectionId = collectionId;
        mEstimate = 0;
    }

    /**
     * Jackson builds the event through this annotated creator. If the JSON has no estimate field,
     * Jackson by default passes 0 for the int.
     */
    @JsonCreator
    public CollectionEstimateEvent(
        @JsonProperty("status") ItemEstimateStatus status,
        @JsonProperty("collectionId") String collectionId,
        @JsonProperty("estimate") int estimate
    ) {
        mStatus = status;
        mCollectionId = collectionId;
        mEstimate = estimate;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
