/*
 * Chooses between two HazelcastEntry copies of one key when map data is merged, keeping the copy
 * with the later timestamp. The policy holds no state, so there is nothing to serialize.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.core.EntryView;
import com.hazelcast.map.merge.MapMergePolicy;
import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;

import java.io.IOException;

public class HazelcastEntryMergePolicy implements MapMergePolicy {
    @Override
    public Object merge(final String mapName, final EntryView mergingEntry, final EntryView existingEntry) {

        // Despite its name, preExisting holds the incoming entry. If its time is lower than or
        // equal to the existing one, the existing entry stays. For example, incoming 100 against
        // existing 100 keeps the existing entry, while incoming 101 replaces it.
        if(existingEntry != null) {
            final HazelcastEntry preExisting = (HazelcastEntry) mergingEntry.getValue();
            final HazelcastEntry existing = (HazelcastEntry) existingEntry.getValue();
            if(preExisting.getTime() <= existing.getTime())
                return existingEntry.getValue();
        }

        // With no existing entry, the incoming value is always taken.
        return mergingEntry.getValue();
    }

    @Override
    public void writeData(ObjectDataOutput out) throws IOException {
    }

    @Override
    public void readData(ObjectDataInput in) throws IOException {
    }
}
