/*
 * Sends reports through ReportManager for completed and failed operations, and only while core
 * properties allow sensitive data to be sent. A completion is reported only for operations
 * carrying a group in the report-all set, while an exception is reported unless the operation
 * carries an excluded group. Start and stop events are ignored. Each Report gets the current
 * sensitive-data flag; for an exception, the overload used depends on the throwable's runtime
 * type.
 */
package com.jalretia.op;

import com.google.inject.Inject;
import com.jalretia.annotations.VisibleForTesting;
import com.jalretia.core.ReportManager;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.report.Report;

import java.util.HashSet;
import java.util.Set;

public class OperationFeedbackReporter implements OperationExecutionListener {
  private static final String sLoggerName = OperationFeedbackReporter.class.getSimpleName();
  private final ReportManager                    mReportManager;
  private final Set<OperationGroup>              mNegativeOperationGroupReportException;
  private final Set<OperationGroup>              mOperationGroupReportAll;
  private final CoreProperties mCoreProperties;

  @Inject
  public OperationFeedbackReporter(ReportManager                         reportManager,
                                   CoreProperties coreProperties) {
    mReportManager = reportManager;
    mCoreProperties = coreProperties;

    // A single ITEM tag suppresses exception reports, even when the operation also carries other
    // groups.
    mNegativeOperationGroupReportException = new HashSet<OperationGroup>();
    mNegativeOperationGroupReportException.add(OperationGroup.ITEM);

    // Operations tagged COHERENCY report their completion as well as any failure.
    mOperationGroupReportAll = new HashSet<OperationGroup>();
    mOperationGroupReportAll.add(OperationGroup.COHERENCY);
  }

  @Override
  public void operationStarted(StatefulOperation operation) {
  }

  @Override
  public void operationCompleted(StatefulOperation operation) {
    if (reportCompleted(operation.getOperationInfo().getOperationGroups())) {
      Report report = new Report(mCoreProperties.canSendSensitiveData());
      report.setOperation(operation);
      report.setLogger(sLoggerName);
      mReportManager.doReport(report);
    }
  }

  @Override
  public void operationException(StatefulOperation operation, Throwable throwable) {
    if (reportException(operation.getOperationInfo().getOperationGroups())) {
      Report report = new Report(mCoreProperties.canSendSensitiveData());
      report.setLogger(sLoggerName);

      // Rethrowing and catching dispatches on the runtime type: an OperationBlockingError uses its
      // own overload, and anything else is reported as CRITICAL. The catch of Throwable means
      // nothing escapes this block.
      try {
        throw throwable;
      } catch (OperationBlockingError blockingError) {
        report.setOperationException(blockingError, operation);
      } catch (Throwable unknownException) {
        report.setOperationException(throwable, operation, SeverityLevel.CRITICAL);
      }
      mReportManager.doReport(report);
    }
  }

  @Override
  public void operationStopped(StatefulOperation operation) {
  }

  @VisibleForTesting
  public boolean reportException(OperationGroupSet operationGroups) {
    // Example: {ACCOUNT, ITEM} gives false because of ITEM, {ACCOUNT} gives true, and an empty set
    // gives true because the loop never runs; with sensitive data disabled the answer is false
    // before any group is checked.
    if (!mCoreProperties.canSendSensitiveData()) {
      return false;
    }
    for (OperationGroup operationGroup : operationGroups) {
      if (mNegativeOperationGroupReportException.contains(operationGroup)) {
        return false;
      }
    }
    return true;
  }

  @VisibleForTesting
  public boolean reportCompleted(OperationGroupSet operationGroups) {
    // Example: {SCAN, COHERENCY} gives true, while {SCAN} or an empty set gives false.
    if (!mCoreProperties.canSendSensitiveData()) {
      return false;
    }
    for (OperationGroup operationGroup : operationGroups) {
      if (mOperationGroupReportAll.contains(operationGroup)) {
        return true;
      }
    }
    return false;
  }
}
