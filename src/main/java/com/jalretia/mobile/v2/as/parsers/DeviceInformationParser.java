/*
 * Fills a DeviceInformation from Settings code page tags on a WBXML stream whose header has
 * already been handled. It reads tokens until end of stream or the first END that next() returns,
 * stores each recognised string element in its field, and parses EnableOutboundSMS as an integer.
 * Unknown tags and tags without content are skipped.
 */
package com.jalretia.mobile.v2.as.parsers;

import java.io.IOException;

public class DeviceInformationParser
{
    /**
     * Each constant puts code page 0x12 in the high byte and the token in the low byte, the form
     * ASWbxmlParser.next() returns; TAG_MODEL is page 0x12, token 0x17.
     */
    private static final int TAG_MODEL = 0x1217;
    private static final int TAG_IMEI = 0x1218;
    private static final int TAG_FRIENDLYNAME = 0x1219;
    private static final int TAG_OS = 0x121A;
    private static final int TAG_PHONENUMBER = 0x121C;
    private static final int TAG_OSLANGUAGE = 0x121B;
    private static final int TAG_USERAGENT = 0x1220;
    private static final int TAG_MOBILEOPERATOR = 0x1222;
    private static final int TAG_ENABLEOUTBOUNDSMS = 0x1221;

    public DeviceInformation getDeviceInformation(ASWbxmlParser aInputStream)
        throws IOException
    {
        DeviceInformation deviceInformation = new DeviceInformation();

        for (; aInputStream.hasNext(); ) {
            int tag = aInputStream.next();
            // Value elements have their END consumed with their value, so this END closes the
            // container; one more token is read and dropped before leaving the loop, so the stream
            // is left past it.
            if (tag == ASWbxmlTags.END) {
                aInputStream.next();
                break;
            }
            // A recognised tag whose content is not an inline string makes readString throw a
            // RuntimeException.
            if (aInputStream.hasContent()) {
                switch (tag) {
                    case TAG_MODEL:
                        deviceInformation.setModel(aInputStream.readString());
                        break;
                    case TAG_IMEI:
                        deviceInformation.setIMEI(aInputStream.readString());
                        break;
                    case TAG_FRIENDLYNAME:
                        deviceInformation.setFriendlyName(aInputStream.readString());
                        break;
                    case TAG_OS:
                        deviceInformation.setOS(aInputStream.readString());
                        break;
                    case TAG_OSLANGUAGE:
                        deviceInformation.setOSLanguage(aInputStream.readString());
                        break;
                    case TAG_PHONENUMBER:
                        deviceInformation.setPhoneNumber(aInputStream.readString());
                        break;
                    case TAG_USERAGENT:
                        deviceInformation.setUserAgent(aInputStream.readString());
                        break;
                    case TAG_ENABLEOUTBOUNDSMS:
                        // A non-numeric value throws NumberFormatException; 1 enables outbound
                        // SMS.
                        deviceInformation.setEnableOutboundSMS(aInputStream.readInt());
                        break;
                    case TAG_MOBILEOPERATOR:
                        deviceInformation.setMobileOperator(aInputStream.readString());
                        break;
                }
            }
        }

        return deviceInformation;
    }
}
