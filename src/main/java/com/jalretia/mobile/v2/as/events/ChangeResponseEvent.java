/*
 * Pairs a server id and a sync status with an item type that may be absent, and writes itself
 * through the Encoder overload chosen by its class.
 */
package com.jalretia.mobile.v2.as.events;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.types.SyncStatus;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class ChangeResponseEvent implements Event {

    private final String mServerId;
    /**
     * The item type is the only part held in the project's Optional type; the server id and status
     * are plain fields.
     */
    private final Optional<ItemType> mItemType;
    private final SyncStatus mStatus;

    @JsonCreator
    public ChangeResponseEvent(
        @NotNull String serverId, Optional<ItemType> itemType,
        @NotNull SyncStatus status
    ) {
        mServerId = serverId;
        mItemType = itemType;
        mStatus = status;
    }

    public String getServerId() {
        return mServerId;
    }

    public Optional<ItemType> getItemType() {
        return mItemType;
    }

    public SyncStatus getStatus() {
        return mStatus;
    }

    @Override
    public void encode(
        AsWriter writer, Encoder encoder
    ) throws IOException {
        // Passing this selects the Encoder overload for ChangeResponseEvent.
        encoder.encode(writer, this);
    }

}
