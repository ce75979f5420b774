/*
 * Holds one newly added note as a server id plus its note payload, and writes itself out by
 * handing itself to an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;

import java.io.IOException;

public class AddNewNoteEvent implements Event {

    private final String mServerId;
    private final NoteEventData mNoteEventData;


    /**
     * Jackson fills this from serverId and noteEventData; both are stored as given, without
     * checks.
     */
    @JsonCreator
    public AddNewNoteEvent(
        @JsonProperty("serverId") String serverId,
        @JsonProperty("noteEventData") NoteEventData noteEventData
    ) {
        mServerId = serverId;
        mNoteEventData = noteEventData;
    }

    public String getServerId() {
        return mServerId;
    }

    public NoteEventData getNoteEventData() {
        return mNoteEventData;
    }

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        // Passing this lets the Encoder choose its overload for AddNewNoteEvent, which does the
        // actual writing.
        encoder.encode(writer, this);
    }
}
