package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;

/**
 * Ping command event.
 * <p>
 * On a new PING request, these element are OPTIONAL.
 * <p>
 * In a PING response, these are REQUIRED and MUST only be specified if it is
 * suggested that they be modified.
 */
public class PingStartEvent implements Event {
    private final
    Integer mHeartbeatInterval;
    private final
    Integer mMaxFolders;

    /**
     * Leaves both values null, so hasMaxFolders and hasHeartBeatInterval both return false.
     */
    public PingStartEvent() {
        this.mHeartbeatInterval = null;
        this.mMaxFolders = null;
    }

    /**
     * Max folders comes first, the reverse of the field order; both are Integer, so swapped
     * arguments still compile and mix up the values.
     */
    public PingStartEvent(Integer maxFolders, Integer heartbeatInterval) {
        this.mHeartbeatInterval = heartbeatInterval;
        this.mMaxFolders = maxFolders;
    }

    public Integer getHeartbeatInterval() {
        return mHeartbeatInterval;
    }

    public Integer getMaxFolders() {
        return mMaxFolders;
    }

    public boolean hasMaxFolders() {
        return mMaxFolders != null;
    }

    public boolean hasHeartBeatInterval() {
        return mHeartbeatInterval != null;
    }

    /**
     * The static type of this picks the PingStartEvent overload of Encoder.
     */
    @Override
    public void encode(final AsWriter writer, final Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }
}
