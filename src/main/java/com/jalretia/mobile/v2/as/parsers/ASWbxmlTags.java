/*
 * Holds the byte values the WBXML reader compares against: the three expected header bytes, the
 * token values it acts on, and the code page numbers that next() places in the high byte of a tag
 * number. SWITCH_PAGE and END_STRING share the value 0x00 but do not clash, since the first is
 * tested where a tag is expected and the second only inside an inline string.
 */
package com.jalretia.mobile.v2.as.parsers;

public class ASWbxmlTags
{
    public static final int XML_VERSION = 0x03;
    public static final int MAGIC_NUMBER = 0x01;
    public static final int ENCODING_UTF8 = 0x6A;

    /**
     * Shares its value 1 with what next() returns for a closing token.
     */
    public static final int END = 0x01;
    public static final int STR_I = 0x03;
    public static final int OPAQUE = 0xC3;

    public static final int FREE_TEXT = 0x14;
    public static final int VALUE = 0x12;
    public static final int SWITCH_PAGE = 0x00;
    public static final int END_STRING = 0x00;

    /**
     * Code page numbers as returned by getNamespace; the Settings page 0x12, for example, gives
     * the 0x12xx tags read by DeviceInformationParser.
     */
    public static final int NAMESPACE_AIRSYNC = 0x00;
    public static final int NAMESPACE_CONTACTS = 0x01;
    public static final int NAMESPACE_EMAIL = 0x02;
    public static final int NAMESPACE_CALENDAR = 0x04;
    public static final int NAMESPACE_MOVE = 0x05;
    public static final int NAMESPACE_ITEM_ESTIMATE = 0x06;
    public static final int NAMESPACE_FOLDER_HIERARCHY = 0x07;
    public static final int NAMESPACE_MEETING_RESPONSE = 0x08;
    public static final int NAMESPACE_TASKS = 0x09;
    public static final int NAMESPACE_RESOLVE_RECIPIENTS = 0x0A;
    public static final int NAMESPACE_VALIDATE_CERT = 0x0B;
    public static final int NAMESPACE_CONTACTS2 = 0x0C;
    public static final int NAMESPACE_PING = 0x0D;
    public static final int NAMESPACE_PROVISION = 0x0E;
    public static final int NAMESPACE_SEARCH = 0x0F;
    public static final int NAMESPACE_GAL = 0x10;
    public static final int NAMESPACE_AIR_SYNC_BASE = 0x11;
    public static final int NAMESPACE_SETTINGS = 0x12;
    public static final int NAMESPACE_DOCUMENT_LIBRARY = 0x13;
    public static final int NAMESPACE_ITEM_OPERATIONS = 0x14;
    public static final int NAMESPACE_COMPOSE_MAIL = 0x15;
    public static final int NAMESPACE_EMAIL2 = 0x16;
    public static final int NAMESPACE_NOTES = 0x17;
    public static final int NAMESPACE_RIGHTS_MANAGEMENT = 0x18;
}
