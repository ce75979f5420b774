/*
 * Reads one calendar attendee. Email, name, invite status and attendee type come from child tags,
 * and the two numeric codes are mapped to enum values. A missing status defaults to NEEDS_ACTION,
 * while a missing email, name or type is passed on as null inside its Optional.
 */
package com.jalretia.mobile.v2.as.parsers.syncutil;

import com.jalretia.mobile.v2.as.commands.Optional;
import com.jalretia.mobile.v2.as.parsers.ASWbxmlParser;

import java.io.IOException;

import org.openzal.zal.calendar.AttendeeInviteStatus;
import org.openzal.zal.calendar.AttendeeType;

public class AttendeeDataParser {
    public final static int ATTENDE = 0x408;
    public final static int ATTENDEE_EMAIL = 0x409;
    public final static int ATTENDEE_NAME = 0x40A;
    public final static int ATTENDEE_STATUS = 0x429;
    public final static int ATTENDEE_TYPE = 0x42A;

    /**
     * Tags without content are skipped, so an empty status tag leaves status null and the
     * NEEDS_ACTION default applies.
     */
    public CalendarAttendee parse(ASWbxmlParser xpp) throws IOException {
        String attendeeEmail = null;
        String attendeeName = null;
        AttendeeInviteStatus attendeeStatus = null;
        AttendeeType attendeeType = null;

        while (xpp.hasNext()) {
            final int event = xpp.next();
            // 1 closes the current element
            if (event == 1) {
                break;
            }
            if (xpp.hasContent()) {
                switch (event) {
                    case ATTENDEE_EMAIL:
                        attendeeEmail = xpp.readString();
                        break;
                    case ATTENDEE_NAME:
                        attendeeName = xpp.readString();
                        break;
                    case ATTENDEE_STATUS:
                        attendeeStatus = getAttendeeStatus(xpp.readInt());
                        break;
                    case ATTENDEE_TYPE:
                        attendeeType = getAttendeeType(xpp.readInt());
                        break;
                }
            }
        }

        if (attendeeStatus == null) {
            attendeeStatus = AttendeeInviteStatus.NEEDS_ACTION;
        }

        // Semicolons are removed from the email, so "a;b" becomes "ab". A null email stays null.
        return new CalendarAttendee(
                new Optional<String>((attendeeEmail!=null)?attendeeEmail.replaceAll(";",""):null),
                new Optional<String>(attendeeName),
                new Optional<AttendeeInviteStatus>(attendeeStatus),
                new Optional<AttendeeType>(attendeeType)
        );
    }

    /**
     * Maps status codes 0, 2, 3, 4 and 5 to DEFERRED, TENTATIVE, ACCEPTED, DECLINED and WAITING.
     * Any other code, 1 included, throws RuntimeException, which propagates out of parse and
     * aborts the attendee.
     */
    private AttendeeInviteStatus getAttendeeStatus(int status) {
        if (status == 0) {
            return AttendeeInviteStatus.DEFERRED;
        }
        if (status == 2) {
            return AttendeeInviteStatus.TENTATIVE;
        }
        if (status == 3) {
            return AttendeeInviteStatus.ACCEPTED;
        }
        if (status == 4) {
            return AttendeeInviteStatus.DECLINED;
        }
        if (status == 5) {
            return AttendeeInviteStatus.WAITING;
        }
        throw new RuntimeException();
    }

    /**
     * Code 1 gives Required and code 3 gives Resource. Code 2 and every unrecognized code give
     * Optional, so this mapping never throws.
     */
    private AttendeeType getAttendeeType(int type) {
        if(type == 1) {
            return AttendeeType.Required;
        }
        if(type == 2) {
            return AttendeeType.Optional;
        }
        if(type == 3) {
            return AttendeeType.Resource;
        }

        return AttendeeType.Optional;
    }
}
