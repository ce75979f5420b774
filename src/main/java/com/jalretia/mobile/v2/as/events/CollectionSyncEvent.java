/*
 * Describes the sync state of one collection: sync key, collection id, status and item class. It
 * defines value equality over those four fields, so events can be compared or used as hash keys,
 * and it writes itself through an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

public class CollectionSyncEvent implements Event {

    private final String mSyncKey;
    private final String mCollectionId;
    private final SyncStatus mCollectionStatus;
    private final ItemType mClassType;

    @JsonCreator
    public CollectionSyncEvent(@JsonProperty("syncKey") String syncKey,
        @JsonProperty("collectionId") String collectionId,
        @JsonProperty("collectionStatus") SyncStatus collectionStatus,
        @JsonProperty("classType") ItemType classType) {
        mClassType = classType;
        mSyncKey = syncKey;
        mCollectionId = collectionId;
        mCollectionStatus = collectionStatus;
    }

    public String getSyncKey() {
        return mSyncKey;
    }

    public String getCollectionId() {
        return mCollectionId;
    }

    public SyncStatus getCollectionStatus() {
        return mCollectionStatus;
    }

    public ItemType getClassType() {
        return mClassType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so an instance of a subclass never equals a
        // CollectionSyncEvent.
        if (o == null || getClass() != o.getClass()) return false;

        CollectionSyncEvent that = (CollectionSyncEvent) o;

        // The class type and status are compared by reference. The two strings use equals with
        // null handled: two null ids match, but a null id against a non-null one does not.
        if (mClassType != that.mClassType) return false;
        if (mCollectionId != null ? !mCollectionId.equals(that.mCollectionId)
            : that.mCollectionId != null) return false;
        if (mCollectionStatus != that.mCollectionStatus) return false;
        if (mSyncKey != null ? !mSyncKey.equals(that.mSyncKey) : that.mSyncKey != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals checks, so equal events get equal hashes. For
        // example, with all fields null every step adds 0, so the result is 0.
        int result = mSyncKey != null ? mSyncKey.hashCode() : 0;
        // Each step multiplies the running value by 31 and adds the next field's hash, counting
        // null as 0; int overflow simply wraps around.
        result = 31 * result + (mCollectionId != null ? mCollectionId.hashCode() : 0);
        result = 31 * result + (mCollectionStatus != null ? mCollectionStatus.hashCode() : 0);
        result = 31 * result + (mClassType != null ? mClassType.hashCode() : 0);
        return result;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this selects the Encoder overload for CollectionSyncEvent.
        encoder.encode(writer, this);
    }
}
