/*
 * Same shape as the add event for emails: a server id plus an email payload. Only its type
 * differs, which makes the Encoder pick a separate overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;

import java.io.IOException;

public class ChangeEmailEvent implements Event {

    private final String mServerId;
    private final EmailEventData mEmailEventData;

    /**
     * Jackson fills this from serverId and emailEventData; both are stored unchecked.
     */
    @JsonCreator
    public ChangeEmailEvent(@JsonProperty("serverId") String serverId,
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
        // Passing this selects the Encoder overload for ChangeEmailEvent.
        encoder.encode(writer, this);
    }
}
