/*
 * Same shape as the add event for notes: a server id plus a note payload. Only its type differs,
 * which makes the Encoder pick a separate overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.NoteEventData;

import java.io.IOException;

public class ChangeNoteEvent implements Event {

    private final String mServerId;
    private final NoteEventData mNoteEventData;

    /**
     * Jackson fills this from serverId and noteEventData; both are stored unchecked.
     */
    @JsonCreator
    public ChangeNoteEvent(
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
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this selects the Encoder overload for ChangeNoteEvent.
        encoder.encode(writer, this);
    }

}
