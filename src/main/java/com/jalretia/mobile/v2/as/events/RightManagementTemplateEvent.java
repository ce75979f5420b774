/*
 * One rights-management template with an optional description, id and name, each set once by the
 * constructor and returned unchanged by its getter. encode delegates the writing to the Encoder
 * overload for this type.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

public class RightManagementTemplateEvent implements Event {

    private final Optional<String> mDescription;

    private final Optional<String> mID;

    private final Optional<String> mName;

    /**
     * Parameter order is description, id, name, all of the same type, so a swapped call still
     * compiles.
     */
    public RightManagementTemplateEvent(final Optional<String> description, final Optional<String> id, final Optional<String> name) {
        mDescription = description;
        mID = id;
        mName = name;
    }

    public Optional<String> getDescription() {
        return mDescription;
    }

    public Optional<String> getID() {
        return mID;
    }

    public Optional<String> getName() {
        return mName;
    }

    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer,this);
    }
}
