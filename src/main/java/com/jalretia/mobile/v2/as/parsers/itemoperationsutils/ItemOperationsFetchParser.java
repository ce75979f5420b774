/*
 * Parses the children of one fetch element from an ASWbxmlParser into ItemOperationFetchData.
 * String fields are read directly, and a nested options element is handed to
 * ItemOperationOptionsParser. Every field starts as an empty Optional, so absent tags stay empty.
 * Parsing ends at the element's end tag or at the end of input.
 */
package com.jalretia.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class ItemOperationsFetchParser {
    private static final int STORE = 5127;
    private static final int SERVER_ID = 13;
    private static final int COLLECTION_ID = 18;
    private static final int LONG_ID = 3864;
    private static final int LINK_ID = 4869;
    private static final int FILE_REFERENCE = 4369;
    private static final int REMOVE_RIGHTS_MANAGEMENT_DISTRIBUTION = 6168;

    public ItemOperationFetchData parse(final ASWbxmlParser parser) throws IOException {
        Optional<String> store = new Optional<>();
        Optional<String> longId = new Optional<>();
        Optional<String> uriLinkId = new Optional<>();
        Optional<String> serverId = new Optional<>();
        Optional<String> collection_id = new Optional<>();
        Optional<String> fileReference = new Optional<>();
        Optional<ItemOperationOptions> options = new Optional<>();

        Optional<Boolean> removeRightManagementProtection = new Optional<>();

        // Tags the switch does not match are passed over without reading their content; a repeated
        // tag replaces the earlier value.
        while (parser.hasNext()) {
            final int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }

            switch (tag) {
                case STORE:
                    store = new Optional<>(parser.readString());
                    break;

                case SERVER_ID:
                    serverId = new Optional<>(parser.readString());
                    break;

                case COLLECTION_ID:
                    collection_id = new Optional<>(parser.readString());
                    break;

                case LONG_ID:
                    longId = new Optional<>(parser.readString());
                    break;

                case LINK_ID:
                    uriLinkId = new Optional<>(parser.readString());
                    break;

                // Options
                case 5128:
                    // The nested parser consumes input through the options end tag, which keeps
                    // that end tag from stopping this loop early.
                    options = new Optional<>(new ItemOperationOptionsParser().parse(parser));
                    break;

                case FILE_REFERENCE:
                    fileReference = new Optional<>(parser.readString());
                    break;

                case REMOVE_RIGHTS_MANAGEMENT_DISTRIBUTION:
                    // The tag's presence alone sets the flag to true; its content is not read, so
                    // false is never recorded.
                    removeRightManagementProtection = new Optional<>(true);
                    break;
            }
        }

        return new ItemOperationFetchData(store, longId, uriLinkId, serverId, collection_id, options, removeRightManagementProtection, fileReference);
    }
}
