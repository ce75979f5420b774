/*
 * Describes one search result entry for the encoder. Every part is wrapped in the project's
 * Optional, so an absent element is kept distinct from a present one. It combines a SearchStore
 * status, a class type, two ids, a nested WriteSearchPropertiesEvent for item properties and a
 * list of gal properties. The constructor only stores the six values, and encode passes the whole
 * object to the matching Encoder overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.utils.SearchGalProperty;
import com.jalretia.mobile.v2.as.events.utils.SearchStore;

import java.io.IOException;
import java.util.List;

public class SearchStoreResultEvent implements Event {

    private final Optional<SearchStore.Status> mStatus;
    private final Optional<ClassType> mClass;
    private final Optional<String> mLongId;
    private final Optional<String> mCollectionId;
    /**
     * Holds a nested event rather than raw data, and that event's own encode dispatches to its own
     * Encoder overload.
     */
    private final Optional<WriteSearchPropertiesEvent> mProperties;
    private final Optional<List<SearchGalProperty>> mGalProperties;

    public SearchStoreResultEvent(Optional<SearchStore.Status> status,
                                  Optional<ClassType> aClass,
                                  Optional<String> longId,
                                  Optional<String> collectionId,
                                  Optional<WriteSearchPropertiesEvent> properties,
                                  Optional<List<SearchGalProperty>> galProperties) {
        mStatus = status;
        mClass = aClass;
        mLongId = longId;
        mCollectionId = collectionId;
        mProperties = properties;
        mGalProperties = galProperties;
    }

    public Optional<SearchStore.Status> getStatus() {
        return mStatus;
    }

    public Optional<ClassType> getClassType() {
        return mClass;
    }

    public Optional<String> getLongId() {
        return mLongId;
    }

    public Optional<String> getCollectionId() {
        return mCollectionId;
    }

    public Optional<WriteSearchPropertiesEvent> getProperties() {
        return mProperties;
    }

    public Optional<List<SearchGalProperty>> getGalProperties() {
        return mGalProperties;
    }

    /**
     * Categories a result can be tagged with, read through getClassType; these constants have no
     * explicit codes, so their declaration order fixes their ordinals.
     */
    public enum ClassType {
        Tasks, Email, Calendar, Contacts, Notes, SMS
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
