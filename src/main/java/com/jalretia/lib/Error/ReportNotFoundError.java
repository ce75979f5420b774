/*
 * Error with the REPORT_NOT_FOUND code and no further details attached.
 */
package com.jalretia.lib.Error;

public class ReportNotFoundError extends ZxError {
    public ReportNotFoundError() {
        super(ErrorCode.REPORT_NOT_FOUND);
    }
}
