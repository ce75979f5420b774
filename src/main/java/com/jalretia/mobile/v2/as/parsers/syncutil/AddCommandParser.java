/*
 * Reads one sync Add element from the WBXML stream into a SyncAddCommand, consuming child tags
 * until the element closes or input ends. The item type starts as the caller's default and a CLASS
 * tag can replace it. CLASS must therefore come before APPLICATION_DATA to change which
 * type-specific parser ApplicationDataParser picks.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.google.inject.Inject;
import com.jalretia.mobile.v2.as.ItemType;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.ApplicationData;

import java.io.IOException;

public class AddCommandParser {
    final private ApplicationDataParser mApplicationDataParser;

    @Inject
    public AddCommandParser(ApplicationDataParser applicationDataParser) {
        mApplicationDataParser=applicationDataParser;
    }

    public final static int CLIENTID = 0x0C;
    public final static int APPLICATION_DATA = 0x1D;
    public final static int CLASS = 0x10;


    /**
     * A client id and application data are both required. If either is absent when the loop stops,
     * CommandParsingFailed is thrown instead of returning a partial command.
     */
    public SyncAddCommand parse(ASWbxmlParser xpp, ItemType defaultItemType) throws IOException {
        String clientId = null;
        ApplicationData applicationData = null;
        ItemType itemType = defaultItemType;
        while (xpp.hasNext()) {
            final int event = xpp.next();
            // 1 closes the current element
            if (event == 1) {
                break;
            }
            if (xpp.hasContent()) {
                switch (event) {
                    case CLASS:
                        itemType = ItemType.fromString(xpp.readString());
                        break;
                    case CLIENTID:
                        clientId = xpp.readString();
                        break;
                    case APPLICATION_DATA:
                        // A null default with no earlier CLASS tag leaves no parser to choose, so
                        // parsing fails here before any application data is read.
                        if (itemType == null) throw new CommandParsingFailed();
                        applicationData = mApplicationDataParser.parse(xpp, itemType);
                        break;
                }
            }
        }
        if (applicationData == null || clientId == null) {
            throw new CommandParsingFailed();
        }
        return new SyncAddCommand(clientId, applicationData, itemType);
    }

}
