/*
 * Encodes a Settings response from a sequence of events. The start event writes the header, opens
 * SETTINGS and writes a success STATUS. Each section event then adds its own child element, and
 * the end event closes SETTINGS. Rights management and user information are passed to injected
 * encoders, out-of-office is built here, and device information writes nothing. Nesting stays
 * balanced across calls only if start comes first, end comes last, and each section method closes
 * every element it opens.
 */
package com.jalretia.mobile.v2.as.encoders.commons.eas120to141;

import com.jalretia.mobile.v2.as.encoders.AsWriter;
import com.jalretia.mobile.v2.as.encoders.EncoderAdapter;
import com.jalretia.mobile.v2.as.encoders.commons.RightManagementInformationEncoder;
import com.jalretia.mobile.v2.as.events.EndEvent;
import com.jalretia.mobile.v2.as.events.OofEvent;
import com.jalretia.mobile.v2.as.events.RightManagementInformationEvent;
import com.jalretia.mobile.v2.as.events.SettingsDeviceInformationEvent;
import com.jalretia.mobile.v2.as.events.SettingsDevicePasswordEvent;
import com.jalretia.mobile.v2.as.events.SettingsUserInformationEvent;
import com.jalretia.mobile.v2.as.events.StartEvent;
import com.jalretia.mobile.v2.as.events.data.OofMessageEventData;
import com.jalretia.mobile.v2.as.types.UTCDateFormatter;

import java.io.IOException;
import java.util.Date;

public class SettingsEncoder120 extends EncoderAdapter {

    private static final int SETTINGS = 4613;

    private static final int GET = 4615;
    private static final int OOF = 4617;
    private static final int STATUS = 4614;

    private static final int OOF_STATE = 4618;
    private static final int OOF_START_TIME = 4619;
    private static final int OOF_END_TIME = 4620;

    private static final int APPLIES_TO_INTERNAL = 4622;
    private static final int APPLIES_TO_EXTERNAL_KNOWN = 4623;
    private static final int APPLIES_TO_EXTERNAL_UNKNOWN = 4624;

    private static final int ENABLED = 4625;
    private static final int REPLY_MESSAGE = 4626;
    private static final int BODY_TYPE = 4627;

    private static final int OOF_MESSAGE = 4621;

    private static final int DEVICE_PASSWORD = 4628;

    private static final int STATUS_SUCCESS = 1;

    private RightManagementInformationEncoder mRightManagementInformationEncoder;
    private final UserInformationEncoder120 mUserInformationEncoder;

    public SettingsEncoder120(
        RightManagementInformationEncoder rightManagementInformationEncoder,
        UserInformationEncoder120 userInformationEncoder) {
        mRightManagementInformationEncoder =
            rightManagementInformationEncoder;
        mUserInformationEncoder = userInformationEncoder;
    }

    @Override
    public void encode(AsWriter writer, StartEvent startEvent)
        throws IOException {

        writer.writeHeader();

        writer.writeTagWithContent(SETTINGS);
        // The top-level status is fixed at STATUS_SUCCESS; the device password section writes its
        // own status taken from the event.
        writer.writeTagWithContent(STATUS, STATUS_SUCCESS);

    }

    @Override
    public void encode(AsWriter writer, RightManagementInformationEvent event) throws IOException {
        mRightManagementInformationEncoder.encoder(writer, event);
    }


    @Override
    public void encode(AsWriter writer, OofEvent event)
        throws IOException {
        // Opens OOF and then GET. Both stay open through the message loop and are closed by the
        // two end tags at the bottom.
        writer.writeTagWithContent(OOF);

        writer.writeTagWithContent(GET);

        writer.writeTagWithContent(OOF_STATE,
            event.getStateType().getCode());

        if (event.getFromTime().hasValue()) {
            // Times are formatted from epoch milliseconds. A missing start or end time leaves out
            // only that tag.
            UTCDateFormatter formatter = new UTCDateFormatter(event.getFromTime().getValue().getTime(), false);
            writer.writeTagWithContent(OOF_START_TIME, formatter.formatUTCDate());
        }

        if (event.getUntilTime().hasValue()) {
            UTCDateFormatter formatter = new UTCDateFormatter(event.getUntilTime().getValue().getTime(), false);
            writer.writeTagWithContent(OOF_END_TIME, formatter.formatUTCDate());
        }


        // Writes one OOF_MESSAGE element per entry and closes each before the next; an empty list
        // writes only the state and the times.
        for (OofMessageEventData oofMessageEventData : event.getMessageDataList()) {

            writer.writeTagWithContent(OOF_MESSAGE);

            // The audience type supplies its own tag, written with writeTag rather than as a tag
            // with content, ahead of the optional fields.
            writer.writeTag(oofMessageEventData.getAudienceType().getValue().getTag());

            if (oofMessageEventData.getEnabled().hasValue()) {
                // The boolean is written as the text "1" or "0".
                writer
                    .writeTagWithContent(ENABLED, oofMessageEventData.getEnabled().getValue() ? "1" : "0");
            }

            if (oofMessageEventData.getReplyMessage().hasValue()) {
                writer
                    .writeTagWithContent(REPLY_MESSAGE,
                        oofMessageEventData.getReplyMessage().getValue());
            }

            if (oofMessageEventData.getBodyType().hasValue()) {
                writer
                    .writeTagWithContent(BODY_TYPE,
                        oofMessageEventData.getBodyType().getValue());
            }

            writer.writeEndTag();

        }

        // Closes GET first, then OOF, the reverse of the order they were opened.
        writer.writeEndTag();
        writer.writeEndTag();
    }

    @Override
    public void encode(AsWriter writer, SettingsDevicePasswordEvent event)
        throws IOException {
        // This section's STATUS carries the event's own status code rather than the fixed success
        // value.
        writer.writeTagWithContent(DEVICE_PASSWORD);

        writer.writeTagWithContent(STATUS, event.getStatus().getCode());

        writer.writeEndTag();
    }


    @Override
    public void encode(AsWriter writer, SettingsDeviceInformationEvent event) throws IOException {
        // Do nothing
    }

    @Override
    public void encode(AsWriter writer, SettingsUserInformationEvent event) throws IOException {
        mUserInformationEncoder.encode(writer, event);
    }

    @Override
    public void encode(AsWriter writer, EndEvent endEvent)
        throws IOException {

        // Closes the SETTINGS element opened by the start event; if a section left an element
        // open, this end tag would close that element instead.
        writer.writeEndTag();
    }
}
