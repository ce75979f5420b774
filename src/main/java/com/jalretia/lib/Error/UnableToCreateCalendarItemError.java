/*
 * Error with the UNABLE_TO_CREATE_CALENDAR_ITEM code and no further details.
 */
package com.jalretia.lib.Error;

public class UnableToCreateCalendarItemError extends ZxError {
    public UnableToCreateCalendarItemError() {
        super(ErrorCode.UNABLE_TO_CREATE_CALENDAR_ITEM);
    }
}
