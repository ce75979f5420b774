/*
 * Groups optional email data and optional picture data as the properties of a search result. It is
 * nested inside SearchStoreResultEvent and can also be encoded on its own through its Encoder
 * overload. Either part may be absent.
 */
package com.jalretia.mobile.v2.as.events;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.Encoder;
import com.jalretia.mobile.v2.as.events.data.EmailEventData;
import com.jalretia.mobile.v2.as.events.data.PictureEventData;

import java.io.IOException;

public class WriteSearchPropertiesEvent implements Event {

    private final Optional<EmailEventData> mEmailData;
    private final Optional<PictureEventData> mPictureData;

    /**
     * The given Optional instances are kept as they are, so the constructor never fills in
     * defaults for missing parts.
     */
    public WriteSearchPropertiesEvent(Optional<EmailEventData> emailData, Optional<PictureEventData> pictureData) {
        mEmailData = emailData;
        mPictureData = pictureData;
    }

    @Override
    public void encode(AsWriter writer, Encoder encoder) throws IOException {
        encoder.encode(writer, this);
    }

    public Optional<EmailEventData> getEmailData() {
        return mEmailData;
    }

    public Optional<PictureEventData> getPictureData() {
        return mPictureData;
    }
}
