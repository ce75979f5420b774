/*
 * Builds the reader and writer for a delegated configuration, both HazelcastObjectAccessor
 * instances keyed by an ObjectId of type delegated and the given id string.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import org.openzal.zal.lib.Clock;

public class DelegatedAttributeReaderWriterProvider {

    private final Clock mClock;
    private final HazelcastServiceAccessor mAccessor;

    @Inject
    public DelegatedAttributeReaderWriterProvider(
            Clock clock,
            HazelcastServiceAccessor accessor
    ) {
        mClock = clock;
        mAccessor = accessor;

    }

    /**
     * No lookup or validation of the id string: any value yields an accessor for that key.
     */
    public AttributeWriter createAttributeWriterForDelegated(final String accountConcatenateDomainId) {
        return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor() {
            @Override
            public ObjectId getId() {
                return new ObjectId(ConfigType.delegated, accountConcatenateDomainId);
            }
        });
    }

    /**
     * The reader builds the same ObjectId as the writer for the same string, so both are keyed
     * alike.
     */
    public AttributeReader createAttributeReaderForDelegated(final String accountConcatenateDomainId) {
        return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor() {
            @Override
            public ObjectId getId() {
                return new ObjectId(ConfigType.delegated, accountConcatenateDomainId);
            }
        });
    }
}
