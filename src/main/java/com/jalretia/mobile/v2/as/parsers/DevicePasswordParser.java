/*
 * Pulls the DevicePassword string from Settings page tags, stopping at the first END next()
 * returns or at end of stream. It returns null when no such element carried a value, and a later
 * occurrence overwrites an earlier one.
 */
package com.jalretia.mobile.v2.as.parsers;

import java.io.IOException;

public class DevicePasswordParser
{
    public static final int DEVICE_PASSWORD = 0x1215;

    public String parse(ASWbxmlParser aIn)
        throws IOException
    {
        String devicePassword = null;

        for (; aIn.hasNext(); ) {
            int tag = aIn.next();
            if (tag == ASWbxmlTags.END) {
                break;
            }
            if (aIn.hasContent()) {
                switch (tag) {
                    case DEVICE_PASSWORD:
                        devicePassword = aIn.readString();
                        break;
                }
            }
        }

        return devicePassword;
    }
}
