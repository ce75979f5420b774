/*
 * Builds the attendee list of a calendar item by handing each ATTENDE tag to one
 * AttendeeDataParser, which is reused across the loop.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.exceptions.CommandParsingFailed;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

public class AttendeesParser {


    public List<CalendarAttendee> parse(ASWbxmlParser xpp) throws IOException {
        LinkedList<CalendarAttendee> toret = new LinkedList<CalendarAttendee>();
        AttendeeDataParser parser = new AttendeeDataParser();
        while (xpp.hasNext()) {
            final int event = xpp.next();
            // 1 closes the current element
            if (event == 1) {
                break;
            }
            // Any child tag with no content is treated as an error, so a single empty tag fails
            // the whole list.
            if (!xpp.hasContent()) {
                throw new CommandParsingFailed();
            }
            switch (event) {
                case	AttendeeDataParser.ATTENDE:
                    toret.add(parser.parse(xpp));
                    break;
            }
        }
        return toret;
    }
}
