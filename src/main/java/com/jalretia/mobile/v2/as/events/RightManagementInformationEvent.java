/*
 * Wraps a list of RightManagementTemplateEvent entries and hands itself to an Encoder in encode.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;

import java.io.IOException;
import java.util.List;

public class RightManagementInformationEvent implements Event {
    /**
     * The reference is stored as passed, so getTemplateEvents returns the caller's own list
     * object.
     */
    private List<RightManagementTemplateEvent> mTemplateEvents;

    public RightManagementInformationEvent(List<RightManagementTemplateEvent> templateEvents) {
        this.mTemplateEvents = templateEvents;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }

    public List<RightManagementTemplateEvent> getTemplateEvents() {
        return mTemplateEvents;
    }
}
