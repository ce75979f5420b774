package com.jalretia.admin.report;

/**
 * Wrapper class which contains an admin report, together with a boolean that signals whether the report was created.
 */
public class ZxCreateReportResult {
    public final ZxAdminActivityReport mReport;
    public final boolean mReportCreated;

    /**
     * Both values are stored as given, with no null check on the report.
     */
    public ZxCreateReportResult(final ZxAdminActivityReport report, final boolean reportCreated) {
        this.mReport = report;
        this.mReportCreated = reportCreated;
    }
}
