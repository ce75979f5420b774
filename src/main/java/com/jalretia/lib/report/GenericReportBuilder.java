/*
 * Builds a Report for an exception and module, tagging it with this class's simple name as logger
 * name.
 */
package com.jalretia.lib.report;

import com.jalretia.op.ModuleName;

public class GenericReportBuilder
{
  private final static String sLoggerName = GenericReportBuilder.class.getSimpleName();

  public Report createReport(Throwable exception, ModuleName module)
  {
    Report report = new Report();
    // Because a new report's body is empty, this fills the body with the exception's message when
    // that message is not null.
    report.setException(exception);
    report.setModule(module);
    report.setLogger(sLoggerName);
    return report;
  }
}
