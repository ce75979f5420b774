/*
 * Builds the reader and writer for a class of service; both are HazelcastObjectAccessor instances
 * sharing this provider's clock and service accessor, keyed by the cos's ObjectId.
 */
package com.jalretia.lib.provisioning;

import com.google.inject.Inject;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;

import org.openzal.zal.Cos;
import org.openzal.zal.lib.Clock;

public class CosAttributeReaderWriterProvider {

    private final Clock mClock;
    private final HazelcastServiceAccessor mAccessor;

    @Inject
    public CosAttributeReaderWriterProvider(
            Clock clock,
            HazelcastServiceAccessor accessor
    ) {
        mClock = clock;
        mAccessor = accessor;

    }

    public AttributeWriter createAttributeWriterForCos(final Cos cos) {
        return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor() {
            @Override
            public ObjectId getId() {
                // The id is rebuilt from cos.getId() on each call, so the reader and writer for
                // the same cos produce the same key.
                return new ObjectId(ConfigType.cos, cos.getId());
            }
        });
    }

    public AttributeReader createAttributeReaderForCos(final Cos cos) {
        return new HazelcastObjectAccessor(mAccessor, mClock, new ObjectIdAccessor() {
            @Override
            public ObjectId getId() {
                return new ObjectId(ConfigType.cos, cos.getId());
            }
        });
    }
}
