/*
 * Variant of the smart scan notification factory used for feedback reports. It fixes the severity
 * to DEBUG and overrides the exception summary choice, so the debug part is always used, either
 * full or stripped, depending on includeSensitiveData.
 */
package com.jalretia.op.backup.scan;

import com.jalretia.backup.v2.ScanStatistics;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericStrippedDebugExceptionNotificationPart;

public class SmartScanOperationNotificationForFeedbackBuilderFactory extends SmartScanOperationNotificationBuilderFactory
{
  private final boolean mIncludeSensitiveData;

  public SmartScanOperationNotificationForFeedbackBuilderFactory(SmartScanOperation smartScanOperation, String progressTemplate, ScanOperationExceptionReceiver exceptionReceiver, ScanStatistics scanStatistics, String backupPath, boolean includeSensitiveData)
  {
    // DEBUG is passed up, but the overridden getExceptionNotificationPart below decides the
    // exception part instead of that severity.
    super(smartScanOperation, progressTemplate, exceptionReceiver, scanStatistics, backupPath, SeverityLevel.DEBUG);

    mIncludeSensitiveData = includeSensitiveData;
  }

  @Override
  protected BodyNotificationPart getExceptionNotificationPart()
  {
    BodyNotificationPart exceptionSummary;
    // true keeps the full debug details; false uses the stripped debug variant of the same
    // exception list.
    if (mIncludeSensitiveData) {
      exceptionSummary = new GenericDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    } else {
      exceptionSummary = new GenericStrippedDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    }
    return exceptionSummary;
  }
}
