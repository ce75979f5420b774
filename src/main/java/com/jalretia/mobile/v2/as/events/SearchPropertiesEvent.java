/*
 * Carries optional SyncOptions for a search's properties and hands itself to an Encoder in encode.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

import java.io.IOException;

public class SearchPropertiesEvent implements Event {

    /**
     * Stored as passed; no method here changes it after construction, even though the field is not
     * final.
     */
    private Optional<SyncOptions> mSyncOptions;

    public SearchPropertiesEvent(Optional<SyncOptions> syncOptions){
        this.mSyncOptions = syncOptions;
    }

    public Optional<SyncOptions> getSyncOptions() {
        return mSyncOptions;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }


}
