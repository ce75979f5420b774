/*
 * Reads the children of one element from an ASWbxmlParser into an EmptyFolderContents. It takes
 * the collection ID as a string and hands a nested options element to ItemOperationOptionsParser.
 */
package com.jalretia.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class EmptyFolderContentsParser {
    private static final int COLLECTION_ID = 18;

    public EmptyFolderContents parse(final ASWbxmlParser parser) throws IOException {
        ItemOperationOptions options = null;
        String collectionId = null;
        // Loops until the end tag or the end of input. Any tag other than the two handled ones is
        // passed over without reading its content, and a repeated tag overwrites the earlier
        // value.
        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }
            switch (tag) {
                case COLLECTION_ID:
                    collectionId = parser.readString();
                    break;

                // Options
                case 5128:
                    // The nested parser reads up to and including the options element's own end
                    // tag, so this loop resumes at the next sibling.
                    options = new ItemOperationOptionsParser().parse(parser);
                    break;
            }
        }

        return new EmptyFolderContents(options, collectionId);
    }
}
