/*
 * Maps one integer read from the stream to a Sensitivity constant: 0 to PUBLIC, 1 to PERSONAL, 2
 * to PRIVATE and 3 to CONFIDENTIAL.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.Sensitivity;

public class SensitivityParser {
    public Sensitivity parse(
            ASWbxmlParser parser
    ) throws IOException
    {
        Sensitivity sensitivity = null;
        int tag = parser.readInt();

        if (tag == 0) {
            sensitivity = Sensitivity.PUBLIC;
        } else if (tag == 1) {
            sensitivity = Sensitivity.PERSONAL;
        } else if (tag == 2) {
            sensitivity = Sensitivity.PRIVATE;
        } else if (tag == 3) {
            sensitivity = Sensitivity.CONFIDENTIAL;
        } else {
            // Any other value, for example 4 or -1, throws a RuntimeException with no message
            // instead of returning null.
            throw new RuntimeException();
        }
        return sensitivity;
    }
}
