/*
 * Serializes HazelcastEntry for Hazelcast as its value object, a timestamp and two flags, deleted
 * and expired, read back in the same order. On read, an expired entry is expired again and its
 * saved time is then restored, so the timestamp from the stream stays whatever expire() does.
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.nio.ObjectDataInput;
import com.hazelcast.nio.ObjectDataOutput;
import com.hazelcast.nio.serialization.StreamSerializer;

import java.io.IOException;

public class HazelcastEntrySerializer implements StreamSerializer<HazelcastEntry> {
    @Override
    public void write(ObjectDataOutput objectDataOutput, HazelcastEntry zimbraObject) throws IOException {
        objectDataOutput.writeObject(zimbraObject.getValue());
        objectDataOutput.writeLong(zimbraObject.getTime());
        objectDataOutput.writeBoolean(zimbraObject.isDeleted());
        objectDataOutput.writeBoolean(zimbraObject.isExpired());
    }

    @Override
    public HazelcastEntry read(ObjectDataInput objectDataInput) throws IOException {
        // Java evaluates arguments left to right, so the value, time and deleted flag are consumed
        // in the order write produced them.
        HazelcastEntry entry = new HazelcastEntry(objectDataInput.readObject(), objectDataInput.readLong(), objectDataInput.readBoolean());
        if (objectDataInput.readBoolean()) {
            long time = entry.getTime();
            entry.expire();
            entry.setTime(time);
        }
        return entry;
    }

    @Override
    public int getTypeId() {
        // Hazelcast identifies this serializer by this type id, so it must be the same on every
        // member and distinct from other custom serializers.
        return 15;
    }

    @Override
    public void destroy() {
    }
}
