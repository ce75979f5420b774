/*
 * Same shape as the add event for contacts: a server id plus a contact payload. Only its type
 * differs, which makes the Encoder pick a separate overload.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;

import java.io.IOException;

public class ChangeContactEvent implements Event {

    private final String mServerId;
    private final ContactEventData mContactEventData;

    /**
     * Jackson fills this from serverId and contactEventData; both are stored unchecked.
     */
    @JsonCreator
    public ChangeContactEvent(@JsonProperty("serverId") String serverId,
        @JsonProperty("contactEventData") ContactEventData contactEventData) {
        mServerId = serverId;
        mContactEventData = contactEventData;
    }

    public String getServerId() {
        return mServerId;
    }

    public ContactEventData getContactEventData() {
        return mContactEventData;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        // Passing this selects the Encoder overload for ChangeContactEvent.
        encoder.encode(writer, this);
    }
}
