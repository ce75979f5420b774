/*
 * Reads one body element into BodyData, taking type, estimated size, truncation flag, preview and
 * data from child tags until the element closes or input ends. Every field is optional, and any
 * field whose tag is absent is wrapped as null.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class BodyParser {

    final public static int BODY = 0x110A;
    final public static int TYPE = 0x1106;
    final public static int ESTIMATE_DATA_SIZE = 0x110C;
    final public static int TRUNCATED = 0x110D;
    final public static int DATA = 0x110B;
    final public static int PREVIEW = 0x1118;

    public BodyData parse(ASWbxmlParser xpp) throws IOException {
        Integer estimateDataSize = null;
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
            // DATA is checked before the content test so that an empty data tag is recorded as an
            // empty string. This tells a present but empty body apart from an absent one, which
            // stays null.
            if(event == DATA) {
                data = "";
                if(xpp.hasContent()) {
                    data = xpp.readString();
                }
                continue;
            }
            if(xpp.hasContent()) {
                switch (event){
                    case TYPE:
                     type = xpp.readString();
                     break;
                    case ESTIMATE_DATA_SIZE:
                        estimateDataSize = xpp.readInt();
                        break;
                    case TRUNCATED:
                        // Any value other than 1, including 0, gives false.
                        truncated = xpp.readInt() == 1;
                        break;
                    case PREVIEW:
                        preview = xpp.readInt();
                        break;
                }
            }
        }
        return new BodyData(
                new Optional<Integer>(estimateDataSize),
                new Optional<String>(data),
                new Optional<Integer>(preview),
                new Optional<Boolean>(truncated),
                new Optional<String>(type)
        );
    }

}
