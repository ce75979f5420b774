/*
 * Formats one report as a single log text, then writes it to the core log at a severity chosen
 * from the report's level. Optional parts are appended only when present. Sensitive client details
 * appear only when the report allows them.
 */
package com.jalretia.core.report;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.log.ZELog;
import com.jalretia.lib.report.Report;

import org.openzal.zal.Utils;

/**
 * Delivers one report to the core log at the report's level: subject, body, module, environment,
 * the request details of its log context and, when present, the exception with its stack.
 */
public class RavenReportActivity implements Runnable
{
  private final Report mReport;

  @Inject
  public RavenReportActivity(@Assisted Report report)
  {
    mReport = report;
  }

  @Override
  public void run()
  {
    // Starting capacity only; the builder grows if the text is longer.
    final StringBuilder sb = new StringBuilder(256);
    sb.append("Report [").append(mReport.getLogger()).append("] ").append(mReport.getSubject());
    // The module's commercial name, in parentheses, is added only when the report carries a
    // module.
    if (mReport.hasModule()) {
      sb.append(" (").append(mReport.getModule().getCommercialName()).append(")");
    }
    sb.append(": ").append(mReport.getBody());
    sb.append(" - environment: ").append(mReport.getEnvironment());
    sb.append(", thread: ").append(mReport.getThreadName());
    // Empty account or operation names are skipped rather than printed as blank fields.
    if (!mReport.getAccountName().isEmpty()) {
      sb.append(", account: ").append(mReport.getAccountName());
    }
    if (!mReport.getOperationName().isEmpty()) {
      sb.append(", operation: ").append(mReport.getOperationName());
    }
    // Device, EAS and IP details are included only when the report permits sensitive data.
    if (mReport.canSendSensitiveData()) {
      sb.append(", device: ").append(mReport.getDeviceId()).append(" ").append(mReport.getDeviceModel());
      sb.append(", eas: ").append(mReport.getEasVersion());
      sb.append(", ip: ").append(mReport.getOriginalIp()).append(" via ").append(mReport.getProxyIp());
    }
    if (mReport.hasException()) {
      // The exception text starts on its own line after the summary.
      sb.append("\n").append(Utils.exceptionToString(mReport.getException()));
    }

    final String text = sb.toString();
    final SeverityLevel level = mReport.getLevel();
    // Any level not matched by these checks is logged as an error.
    if (level == SeverityLevel.DEBUG) {
      ZELog.core.debug(text);
    } else if (level == SeverityLevel.INFORMATION) {
      ZELog.core.info(text);
    } else if (level == SeverityLevel.WARNING) {
      ZELog.core.warn(text);
    } else if (level == SeverityLevel.CRITICAL) {
      ZELog.core.crit(text);
    } else {
      ZELog.core.err(text);
    }
  }
}
