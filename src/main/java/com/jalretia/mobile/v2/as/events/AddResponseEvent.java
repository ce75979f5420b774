/*
 * Reports the server's result for an add request. The status is a plain field, while the server
 * id, client id and item class are each wrapped in the project's Optional type, and the event
 * writes itself through an Encoder.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class AddResponseEvent implements Event {

    private final Optional<String> mServerId;
    private final Optional<String> mClientId;
    private final Optional<ItemType> mClassType;
    private final SyncStatus mStatus;

    @JsonCreator
    public AddResponseEvent(
        @JsonProperty("serverId") Optional<String> serverId,
        @JsonProperty("clientId") Optional<String> clientId,
        @JsonProperty("classType") Optional<ItemType> classType,
        @JsonProperty("status") @NotNull SyncStatus status
    ) {
        mServerId = serverId;
        mClientId = clientId;
        mClassType = classType;
        mStatus = status;
    }

    public Optional<String> getServerId() {
        return mServerId;
    }

    public Optional<String> getClientId() {
        return mClientId;
    }

    public Optional<ItemType> getClassType() {
        return mClassType;
    }

    public SyncStatus getStatus() {
        return mStatus;
    }

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        // Passing this selects the Encoder overload for AddResponseEvent, which decides how each
        // optional part is written.
        encoder.encode(writer, this);
    }

}
