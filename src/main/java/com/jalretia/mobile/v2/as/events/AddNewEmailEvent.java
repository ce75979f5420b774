/*
 * Holds one newly added email as a server id plus its email payload, and writes itself out by
 * handing itself to an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public class AddNewEmailEvent implements Event {

    private final String mServerId;
    private final EmailEventData mEmailEventData;

    /**
     * Jackson fills this from serverId and emailEventData; both are stored as given, without
     * checks.
     */
    @JsonCreator
    public AddNewEmailEvent(@JsonProperty("serverId") String serverId,
        @JsonProperty("emailEventData") EmailEventData emailEventData) {
        mServerId = serverId;
        mEmailEventData = emailEventData;
    }

    public String getServerId() {
        return mServerId;
    }

    public EmailEventData getEmailEventData() {
        return mEmailEventData;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this lets the Encoder choose its overload for AddNewEmailEvent, which does the
        // actual writing.
        encoder.encode(writer, this);
    }
}
