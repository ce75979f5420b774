/*
 * Creates one Runnable per report, matching RavenReportActivity's @Assisted report argument.
 */
package com.jalretia.core.report;

import com.jalretia.lib.report.Report;

/**
 * Builds the activity that delivers one accepted report.
 */
public interface RavenReportActivityFactory
{
  Runnable create(Report report);
}
