/*
 * Parses a Provision request into a ProvisionCommand with optional device information, policy and
 * wipe acknowledgement. parse walks the top-level elements and hands each known one to its
 * sub-parser. That sub-parser reads the element's children from the same stream before control
 * returns to the loop. Any part that was never sent stays an empty Optional.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.Context;
import com.jalretia.mobile.v2.as.commands.Command;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.ProvisionCommand;
import com.jalretia.mobile.v2.as.parsers.provisionutils.Policy;
import com.jalretia.mobile.v2.as.parsers.provisionutils.PolicyParser;

import java.io.IOException;
import java.io.InputStream;

public class ProvisionParser implements Parser {


    public static final Parser sInstance = new ProvisionParser();


    @Override
    public Command parse(Context context, InputStream inputStream) throws IOException {
        ASWbxmlParser parser = new ASWbxmlParser();
        parser.setInput(inputStream);
        // The header is required here: readHeader is called unconditionally, unlike the optional
        // check in PingParser.
        parser.readHeader();

        Optional<DeviceInformation> deviceInformation = new Optional<>();
        Optional<Policy> policy = new Optional<>();
        Optional<ProvisionCommand.WipeStatus> wipeAcknowledged = new Optional<>();

        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }

            switch (tag) {
                case TAG_DEVICE_INFORMATION:
                    deviceInformation = new Optional<>(new DeviceInformationParser().getDeviceInformation(parser));
                    break;
                case TAG_POLICIES:
                    // PolicyParser.parseMany reads all policy entries in the element into one
                    // Policy.
                    policy = new Optional<>(new PolicyParser().parseMany(parser));
                    break;
                case TAG_WIPE:
                    // A repeated element replaces the earlier value, so the last one in the stream
                    // wins.
                    wipeAcknowledged = parseWipeStatus(parser);
                    break;
            }
        }
        return new ProvisionCommand(policy, deviceInformation, wipeAcknowledged);
    }

    /**
     * Returns Success as soon as a Status child reads exactly "1", without reading further. Any
     * other status text, such as "3", or no Status at all runs to the element's end and gives
     * Failed, so the result is never an empty Optional.
     */
    public Optional<ProvisionCommand.WipeStatus> parseWipeStatus(ASWbxmlParser parser) throws IOException {
        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }
            switch (tag) {
                case TAG_STATUS:
                    if (parser.readString().equals("1")) {
                        return new Optional<>(ProvisionCommand.WipeStatus.Success);
                    }
                    break;
            }
        }
        return new Optional<>(ProvisionCommand.WipeStatus.Failed);
    }

    private static final int TAG_DEVICE_INFORMATION = 4630; // 0x1216
    private static final int TAG_PROVISION = 229; // 0x00E5
    private static final int TAG_POLICIES = 3590; // 0x0E06
    private static final int TAG_WIPE = 3596; // 0x0E0C
    private static final int TAG_STATUS = 3595; // 0x0E0B

}
