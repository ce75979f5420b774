/*
 * Error with the REPORT_ALREADY_BEING_GENERATED code and no further details.
 */
package com.jalretia.lib.Error;

public class ReportAlreadyBeingGeneratedError extends ZxError {
    public ReportAlreadyBeingGeneratedError() {
        super(ErrorCode.REPORT_ALREADY_BEING_GENERATED);
    }
}
