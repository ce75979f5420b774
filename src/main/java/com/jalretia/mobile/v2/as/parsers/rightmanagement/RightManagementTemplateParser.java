/*
 * Reads one template element from a token stream: parser pulls tags, keeps the three template text
 * values in locals, and builds a RightManagementTemplateData when the end marker arrives or the
 * stream runs out. The parser object holds no state, so one instance can be reused; the position
 * in the stream lives in the ASWbxmlParser passed in.
 */
package com.jalretia.mobile.v2.as.parsers.rightmanagement;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class RightManagementTemplateParser {

    /**
     * Tag codes are compared against the low byte of each token, and in this class only the three
     * template codes are acted on.
     */
    public static final int RIGHTS_MANAGEMENT_SUPPORT = 0x5;

    public static final int RIGHTS_MANAGEMENT_TEMPLETES = 0x6;

    public static final int RIGHTS_MANAGEMENT_TEMPLETE = 0x7;

    public static final int RIGHTS_MANAGEMENT_LICENSE = 0x8;

    public static final int EDIT_ALLOWED = 0x9;

    public static final int REPLY_ALLOWED = 0xA;

    public static final int REPLY_ALL_ALLOWED = 0xB;

    public static final int FORWARD_ALLOWED = 0xC;

    public static final int MODIFY_RECIPIENTS_ALLOWED = 0xD;

    public static final int EXTRACT_ALLOWED = 0xE;

    public static final int PRINT_ALLOWED = 0xF;

    public static final int EXPORT_ALLOWED = 0x10;

    public static final int PROGRAMMATIC_ACCESS_ALLOWED = 0x11;

    public static final int RM_OWNER = 0x12;

    public static final int CONTENT_EXPIRY_DATE = 0x13;

    public static final int TEMPLETE_ID = 0x14;

    public static final int TEMPLETE_NAME = 0x15;

    public static final int TEMPLETE_DESCRIPTION = 0x16;

    public static final int CONTENT_OWNER = 0x17;

    public static final int REMOVE_RIGHT_MANAGEMENT_DISTRIBUTION = 0x18;

    public RightManagementTemplateParser() {
    }

    public RightManagementTemplateData parser(ASWbxmlParser aParser) throws IOException {
        String templeteId = null;
        String templeteName = null;
        String templeteDescription = null;

        while (aParser.hasNext()) {
            // Masking keeps only the low 8 bits, so a token of 0x1214 compares as 0x14 and matches
            // TEMPLETE_ID, and 0x101 matches the end case.
            final int tag = aParser.next() & 0xFF;
            switch (tag) {
                // end of the enclosing element
                case 1:
                    return new RightManagementTemplateData(templeteId, templeteName,
                            templeteDescription);
                // A repeated tag overwrites the earlier value; tags with no case fall out of the
                // switch with nothing read.
                case TEMPLETE_ID:
                    templeteId = aParser.readString();
                    break;
                case TEMPLETE_NAME:
                    templeteName = aParser.readString();
                    break;
                case TEMPLETE_DESCRIPTION:
                    templeteDescription = aParser.readString();
                    break;
            }
        }

        // Reached when the stream ends before an end marker; the result is built the same way from
        // whatever was read.
        return new RightManagementTemplateData(templeteId, templeteName, templeteDescription);
    }
}
