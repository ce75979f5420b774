/*
 * Reads one base attachment element into a BaseAttachment, taking display name, file reference,
 * content id, content location, method and inline flag from child tags. Reading stops when the
 * element closes or input ends. No field is required, so an element with no recognized tags still
 * yields an attachment whose values are all null.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class BaseAttachmentParser {

    final public static int BASE_ATTACHMENTS = 0x110E;
    final public static int BASE_ATTACHMENT = 0x110F;
    final public static int DISPLAY_NAME = 0x1110;
    final public static int FILE_REFERENCE = 0x1111;
    final public static int METHOD = 0x1112;
    final public static int CONTENT_ID = 0x1113;
    final public static int CONTENT_LOCATION = 0x1114;
    final public static int IS_IN_LINE = 0x1115;

    /**
     * Tags without content, and codes not handled below such as BASE_ATTACHMENTS, are skipped
     * without reading. A repeated tag overwrites the earlier value.
     */
    public BaseAttachment parse(ASWbxmlParser xpp) throws IOException {
        String displayName = null;
        String fileReference = null;
        String contentId = null;
        String contentLocation = null;
        Integer method = null;
        Boolean isInLine = null;
        while(xpp.hasNext()) {
            final int event = xpp.next();
            // 1 closes the current element
            if(event==1) break;
            if(xpp.hasContent()) {
                switch (event) {
                    case DISPLAY_NAME:
                        displayName = xpp.readString();
                        break;
                    case FILE_REFERENCE:
                        fileReference = xpp.readString();
                        break;
                    case CONTENT_ID:
                        contentId = xpp.readString();
                        break;
                    case CONTENT_LOCATION:
                        contentLocation = xpp.readString();
                        break;
                    case METHOD:
                        method = xpp.readInt();
                        break;
                    case IS_IN_LINE:
                        // Only the value 1 means inline; 0 or any other integer gives false.
                        isInLine = xpp.readInt() == 1;
                        break;
                }
            }
        }

        return new BaseAttachment(displayName, fileReference, contentId, contentLocation, method, isInLine);
    }
}
