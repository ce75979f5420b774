/*
 * Static helpers for the mobile layer: mapping sync filter codes to day counts, building a Base64
 * object id for a calendar invite, copying request headers into a map, and uppercase hex
 * formatting. The id builder either decodes a uid that already carries a fixed hex prefix, or
 * wraps the raw uid text behind a fixed byte prefix and stamps the recurrence exception date into
 * it.
 */
package com.jalretia.mobile;

import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.openzal.zal.calendar.Invite;

public abstract class ZEMobileUtils {

    public static final int FILTER_EMPTY = 0;
    public static final int FILTER_1_DAY = 1;
    public static final int FILTER_3_DAY = 2;
    public static final int FILTER_1_WEEK = 3;
    public static final int FILTER_2_WEEK = 4;
    public static final int FILTER_1_MONTH = 5;
    public static final int FILTER_3_MONTH = 6;
    public static final int FILTER_6_MONTH = 7;
    public static final int FILTER_INCOMPLETE_TASK = 8;

    public static final String USER_RESPONSE_ACCEPTED = "AC";
    public static final String USER_RESPONSE_MAYBE = "TE";
    public static final String USER_RESPONSE_DECLINED = "DE";

    /**
     * Maps a filter code to a number of days. Null and 0 give 0, and months count as 31 days, so
     * code 6 gives 93 and code 7 gives 186. Any code outside 0 to 7, including 8, falls to the
     * default of 1.
     */
    public static int getFilterDays(Integer filter) {
        if (filter == null) {
            return 0;
        }
        switch (filter) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 3;
            case 3:
                return 7;
            case 4:
                return 14;
            case 5:
                return 31;
            case 6:
                return 31 * 3;
            case 7:
                return 31 * 6;
            default:
                return 1;
        }
    }

    private static final byte[] GOID_PREFIX = {
            04, 00, 00, 00, -126, 00, -32, 00, 116, -59, -73, 16, 26, -126, -32, 8,
            00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00, 00,
            118, 67, 97, 108, 45, 85, 105, 100, 01, 00, 00, 00
    };

    public static String createGlobalObjId(Invite invite) {

        String originalGoid = invite.getUid();
        byte[] originalGoidBytes = null;

        // Only a uid with this hex prefix is decoded to raw bytes. A decoding failure is swallowed
        // and leaves the bytes null, so the uid falls through to the wrapping branch.
        if (originalGoid.startsWith("040000008200E00074C5B7101A82E008")) {
            try {
                originalGoidBytes = Hex.decodeHex(originalGoid.toCharArray());
            } catch (Exception ignore) {
            }
        }

        long exTime = 0;
        if (invite.hasRecurId()) {
            exTime = invite.getRecurId().getExceptionStartTimeUtc();
        }

        // A GMT calendar makes the day, month and year below come from the UTC instant rather than
        // the server's zone.
        Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"), Locale.US);

        byte[] result;

        if (originalGoidBytes == null) {

            result = new byte[GOID_PREFIX.length + originalGoid.length() + 1];

            System.arraycopy(GOID_PREFIX, 0, result, 0, GOID_PREFIX.length);

            if (exTime > 0) {
                calendar.setTime(new Date(exTime));
                int day = calendar.get(Calendar.DAY_OF_MONTH);
                int month = calendar.get(Calendar.MONTH) + 1;
                int year = calendar.get(Calendar.YEAR);
                // The exception date is written only for a positive exception start time,
                // otherwise bytes 16 to 19 stay zero. Byte 16 holds the year high byte, 17 the
                // year low byte, 18 the 1-based month and 19 the day of month.
                result[19] = (byte) day;
                result[18] = (byte) month;
                result[17] = (byte) (year & 0xff);
                result[16] = (byte) ((year >> 8) & 0xff);
            }

            // Byte 36 holds 12 plus the uid length plus one for the terminator, so a 10-character
            // uid gives 23.
            result[36] = (byte) (12 + originalGoid.length() + 1);

            System.arraycopy(originalGoid.getBytes(), 0, result,
                    GOID_PREFIX.length, originalGoid.length());

            result[result.length - 1] = 0;

        } else {
            // A decoded uid is used unchanged, so the recurrence date is not stamped into it.
            result = originalGoidBytes;
        }

        return new String(Base64.encodeBase64(result));
    }

    /**
     * Keeps one value per header name. For a header sent more than once, getHeader returns only
     * the first value.
     */
    public static Map<String, Object> getHeadersMap(HttpServletRequest req) {
        Map<String, Object> headersMap = new HashMap<>();
        Enumeration<String> en = req.getHeaderNames();
        while (en.hasMoreElements()) {
            String name = en.nextElement();
            headersMap.put(name, req.getHeader(name));
        }
        return headersMap;
    }

    /**
     * Writes two uppercase hex digits per byte, high nibble first. Masking avoids sign extension,
     * so byte -1 gives "FF". An empty array gives an empty string.
     */
    public static String hexToString(byte[] array) {
        StringBuilder builder = new StringBuilder(array.length * 2);
        String hexValues = "0123456789ABCDEF";

        for (int n = 0; n < array.length; n++) {

            int ch = (array[n] & 0xF0) >> 4;
            builder.append(hexValues.charAt(ch));

            ch = (array[n] & 0x0F);
            builder.append(hexValues.charAt(ch));
        }
        return builder.toString();
    }

    /**
     * Uses the same prefix test as createGlobalObjId. A null uid throws NullPointerException.
     */
    public static boolean isOutlookUid(String uid) {
        return uid.startsWith("040000008200E00074C5B7101A82E008");
    }
}
