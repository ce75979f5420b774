/*
 * Reads one body part element into a BodyPart, collecting status, type, estimated size, truncation
 * flag, data and preview until the element closes or input ends. Type and preview reuse
 * BodyParser's tag codes. The six values go to the constructor that carries no nested application
 * data.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class BodyPartParser {

    final public static int BODY_PART = 0x111A;
    final public static int STATUS = 0x111B;
    final public static int ESTIMATE_DATA_SIZE = 0x110C;
    final public static int DATA = 0x110B;
    final public static int TRUNCATED = 0x110D;

    /**
     * No field is checked, so a part with no recognized tags yields all-null values.
     */
    public BodyPart parse(ASWbxmlParser xpp) throws IOException {
        Integer estimateDataSize = null;
        Integer status = null;
        Integer preview = null;
        String data = null;
        String type = null;
        Boolean truncated = null;
        while (xpp.hasNext()) {
            final int event = xpp.next();
            // 1 closes the current element
            if(event == 1) {
                break;
            }
            // Unlike BodyParser, an empty DATA tag is skipped here, so data stays null rather than
            // becoming an empty string.
            if(xpp.hasContent()) {
                switch (event){
                    case BodyParser.TYPE:
                        type = xpp.readString();
                        break;
                    case ESTIMATE_DATA_SIZE:
                        estimateDataSize = xpp.readInt();
                        break;
                    case TRUNCATED:
                        // Any integer other than 1 gives false.
                        truncated = xpp.readInt() == 1;
                        break;
                    case DATA:
                        data = xpp.readString();
                        break;
                    case BodyParser.PREVIEW:
                        preview = xpp.readInt();
                        break;
                    case STATUS:
                        status=xpp.readInt();
                }
            }
        }
        return new BodyPart(status,estimateDataSize,data,preview,truncated,type);
    }

}
