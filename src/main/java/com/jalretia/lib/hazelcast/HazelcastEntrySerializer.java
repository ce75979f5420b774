/*
 * Hazelcast StreamSerializer for HazelcastEntry. It hands the entry to the stream's own
 * writeObject and readObject, and registers under type id 15.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

public class HazelcastEntrySerializer implements StreamSerializer<HazelcastEntry> {
    @Override
    public void write(ObjectDataOutput objectDataOutput, HazelcastEntry zimbraObject) throws IOException {
        objectDataOutput.writeObject(zimbraObject);
    }

    @Override
    public HazelcastEntry read(ObjectDataInput objectDataInput) throws IOException {
        return objectDataInput.readObject();
    }

    @Override
    public int getTypeId() {
        // This id is how Hazelcast finds this serializer. It must be the same on every member and
        // must not clash with another registered serializer.
        return 15;
    }

    @Override
    public void destroy() {
    }
}
