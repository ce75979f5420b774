/*
 * Reads one body preference element into a BodyPreference. It decodes the type from its integer
 * code and wraps truncation size, preview and all-or-none in Optionals only when their tags
 * appear. Type is mandatory: if no TYPE tag with content was seen, RuntimeException is thrown.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

public class BodyPreferenceParser
{
    public static final int BODY_PREFERENCE = 0x1105;
    public static final int TYPE = 0x1106;
    public static final int TRUNCATION_SIZE = 0x1107;
    public static final int ALL_OR_NONE = 0x1108;
    public static final int PREVIEW = 0x1118;

    public BodyPreference parse(ASWbxmlParser xpp) throws IOException
    {
        BodyPreferenceType type = null;
        // Absent tags leave these no-argument Optionals in place, the same form
        // BodyPreferenceAggregator builds for a missing preference.
        Optional<Integer> truncationSize = new Optional<Integer>();
        Optional<Integer> preview = new Optional<Integer>();
        Optional<Boolean> allOrNone = new Optional<Boolean>();
        while(xpp.hasNext()) {
            final int event = xpp.next();
            // 1 closes the current element
            if(event == 1) break;
            if(xpp.hasContent()) {
                switch (event) {
                    case TYPE:
                        // A repeated TYPE tag replaces the earlier one, so the last one wins.
                        type = BodyPreferenceType.fromCode(xpp.readInt());
                        break;
                    case TRUNCATION_SIZE:
                        truncationSize = new Optional<Integer>(xpp.readInt());
                        break;
                    case ALL_OR_NONE:
                        // True only for the integer 1; 0 or any other value gives false.
                        allOrNone = new Optional<Boolean>(xpp.readInt() == 1);
                        break;
                    case PREVIEW:
                        preview = new Optional<Integer>(xpp.readInt());
                        break;
                }
            }
        }
        if(type == null) throw new RuntimeException();

        return new BodyPreference(
                type,
                truncationSize,
                preview,
                allOrNone
        );
    }
}
