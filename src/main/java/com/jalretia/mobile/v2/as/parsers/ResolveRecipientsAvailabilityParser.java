/*
 * Reads an Availability element into a start time and an optional end time. Both values are
 * collected as strings first and parsed together after the element ends. A failure to parse either
 * is reported as CommandParsingFailed.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.lib.log.ZELog;
import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.commands.types.ResolveRecipientsAvailability;
import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ResolveRecipientsAvailabilityParser {
    public ResolveRecipientsAvailability parse(ASWbxmlParser parser) throws IOException {
        Date availabilityStartTime;
        Optional<Date> availabilityEndTime = new Optional<>();

        // An empty string means "not sent". The start time has no fallback for this case below.
        String startTime = "";
        String endTime = "";

        while (parser.hasNext()) {
            int tag = parser.next();
            // end of the current element
            if (tag == 1) {
                break;
            }
            switch (tag) {
                // The Availability tag itself carries no value; unknown tags are logged in hex and
                // skipped.
                case ResolveRecipientsParser.sTAG_AVAILABILITY:
                    break;
                case ResolveRecipientsParser.sTAG_ENDTIME:
                    endTime = parser.readString();
                    break;
                case ResolveRecipientsParser.sTAG_STARTTIME:
                    startTime = parser.readString();
                    break;
                default:
                    ZELog.mobile.warn("Unknown TAG 0x" + Integer.toHexString(tag));
            }
        }

        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe. The pattern expects milliseconds and a literal Z and is read in UTC.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        try {
            // The start time is mandatory: if it was never sent, parsing the empty string throws
            // ParseException and the command fails.
            availabilityStartTime = simpleDateFormat.parse(startTime);
            // The end time is optional; when it is absent the result keeps an empty Optional.
            if (!endTime.isEmpty()) {
                availabilityEndTime = new Optional<Date>(simpleDateFormat.parse(endTime));
            }
        } catch (ParseException ex) {
            CommandParsingFailed exception = new CommandParsingFailed();
            // The ParseException is attached as the cause, so the reason the value was rejected is
            // kept.
            exception.initCause(ex);
            throw exception;
        }
        return new ResolveRecipientsAvailability(availabilityStartTime, availabilityEndTime);
    }
}
