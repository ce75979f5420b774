/*
 * Holds one newly added contact as a server id plus its contact payload, and writes itself out by
 * handing itself to an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.ContactEventData;

import java.io.IOException;

public class AddNewContactEvent implements Event {

    private final String mServerId;
    private final ContactEventData mContactEventData;

    /**
     * Jackson fills this from serverId and contactEventData; both are stored as given, without
     * checks.
     */
    @JsonCreator
    public AddNewContactEvent(@JsonProperty("serverId") String serverId,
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
        // Passing this lets the Encoder choose its overload for AddNewContactEvent, which does the
        // actual writing.
        encoder.encode(writer, this);
    }
}
