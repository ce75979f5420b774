/*
 * Turns a user-supplied date string into epoch milliseconds. It tries three formats in a fixed
 * order: the default from DateUtils, then day/month/year with hours and minutes, then
 * day/month/year alone.
 */
package com.jalretia.zxcli.utils;

import com.jalretia.lib.Error.InvalidDateError;
import com.jalretia.lib.Error.InvalidSyntaxError;
import com.jalretia.utils.DateUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CliDateFormat {

    /**
     * parse the string to time.
     *
     * @param date the-date string caller want to parse.
     * @return time in millisecond.
     * @throws InvalidSyntaxError if cannot parse date string.
     */
    public long getTimeInMillis(String date) throws InvalidSyntaxError {
        try {
            // New format objects are created on each call, so no SimpleDateFormat instance is
            // shared between calls or threads.
            DateFormat defaultDateFormat = DateUtils.createDateFormat();
            DateFormat first = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            DateFormat second = new SimpleDateFormat("dd/MM/yyyy");

            // The first format that can parse the input wins. A day/month/year string with hours
            // and minutes, if the default format rejects it, is read by the second pattern and
            // keeps its time. A string without a time falls through to the third pattern and lands
            // at midnight.
            if (DateUtils.canParse(defaultDateFormat, date)) {
                return defaultDateFormat.parse(date).getTime();
            } else if (DateUtils.canParse(first, date)) {
                return first.parse(date).getTime();
            } else if (DateUtils.canParse(second, date)) {
                return second.parse(date).getTime();
            } else {
                // No pattern matched, so the error carries only the original input.
                throw new InvalidDateError(date);
            }
        } catch (ParseException e) {
            // This is reached only if parse fails even though canParse accepted the input; the
            // parser's message is kept alongside the input.
            throw new InvalidDateError(date, e.getMessage());
        }
    }
}
