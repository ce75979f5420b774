/*
 * Parses one options element from an ASWbxmlParser into ItemOperationOptions. Each recognised
 * child tag fills its own Optional. Body preference children are handed to BodyPreferenceParser,
 * collected in order, and then wrapped in a BodyPreferenceAggregator. The loop stops at the
 * element's end tag, so a caller can invoke this right after reading the options start tag and
 * then go on with sibling tags.
 */
package com.jalretia.mobile.v2.as.parsers.itemoperationsutils;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;
import com.jalretia.mobile.v2.as.parsers.MimeSupport;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreference;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceAggregator;
import com.jalretia.mobile.v2.as.parsers.syncutil.BodyPreferenceParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class ItemOperationOptionsParser {
    private static final int USER_NAME = 5140;
    private static final int PASSWORD = 5141;
    private static final int SCHEMA = 5136;
    private static final int RANGE = 5129;
    private static final int MOVE_ALWAYS = 5145;
    private static final int DELETE_SUB_FOLDERS = 5139;
    private static final int RIGHTS_MANAGEMENT_SUPPORT = 5125;

    private static final int TAG_BODYPREFERENCE = 0x1105;

    private static final int MIME_SUPPORT = 0x22;

    public ItemOperationOptions parse(final ASWbxmlParser parser) throws IOException {
        Optional<String> userName = new Optional<>();
        Optional<String> password = new Optional<>();
        Optional<Boolean> moveAlways = new Optional<>();
        Optional<Boolean> deleteSubFolder = new Optional<>();
        Optional<Boolean> rightManagementSupportData = new Optional<>();
        Optional<MimeSupport> mimeSupport = new Optional<>();
        // Body preferences accumulate, so several are kept in document order; scalar fields are
        // overwritten, so a repeated tag keeps its last value.
        List<BodyPreference> bodyPreferenceList = new LinkedList<>();

        while (parser.hasNext()) {
            final int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }

            switch (tag) {
                case MIME_SUPPORT:
                    mimeSupport = new Optional<>(MimeSupport.fromCode(parser.readInt()));
                    break;
                case TAG_BODYPREFERENCE:
                    bodyPreferenceList.add(new BodyPreferenceParser().parse(parser));
                    break;

                case RIGHTS_MANAGEMENT_SUPPORT:
                    // Only the value 1 counts as true; 0 or any other integer gives false.
                    rightManagementSupportData = new Optional<>(parser.readInt() == 1);
                    break;

                case DELETE_SUB_FOLDERS:
                    // The short-circuit order matters: readInt is called only when the tag has
                    // content, so an empty tag yields true without a read, and content 0 yields
                    // false.
                    deleteSubFolder = new Optional<>(!parser.hasContent() || parser.readInt() == 1);
                    break;

                case USER_NAME:
                    userName = new Optional<>(parser.readString());
                    break;

                case PASSWORD:
                    password = new Optional<>(parser.readString());
                    break;

                case MOVE_ALWAYS:
                    // The content of these tags is completely ignored. No check for true or false.
                    moveAlways = new Optional<>(true);
                    break;
            }
        }

        // Wrapped unconditionally, so the result always carries an aggregator even when no body
        // preference was seen.
        Optional<BodyPreferenceAggregator> bodyPreference = new Optional<>(
                new BodyPreferenceAggregator(bodyPreferenceList));

        return new ItemOperationOptions(bodyPreference, userName, password, moveAlways, deleteSubFolder, rightManagementSupportData, mimeSupport);
    }
}
