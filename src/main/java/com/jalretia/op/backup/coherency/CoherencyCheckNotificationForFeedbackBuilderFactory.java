/*
 * Builds the coherency-check notification used for feedback. The base factory is always given
 * DEBUG severity, and the exception summary is always a debug part, chosen between the full form
 * and a stripped form by the includeSensitiveData flag.
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.backup.v2.LegacyBackupStoreProvider;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericStrippedDebugExceptionNotificationPart;

public class CoherencyCheckNotificationForFeedbackBuilderFactory extends CoherencyCheckNotificationBuilderFactory
{

  private final boolean mIncludeSensitiveData;

  public CoherencyCheckNotificationForFeedbackBuilderFactory(
          CoherencyCheck coherencyCheck, String json,
          CoherencyCheckExceptionReceiver exceptionReceiver, LegacyBackupStoreProvider backupStoreProvider,
          boolean fixBackup,
          boolean includeSensitiveData
  )
  {
    super(coherencyCheck, json, exceptionReceiver, backupStoreProvider, fixBackup, SeverityLevel.DEBUG);
    mIncludeSensitiveData = includeSensitiveData;
  }

  /**
   * Ignores the severity level: true keeps the full debug exception output, false uses the
   * stripped debug variant over the same exception list.
   */
  @Override
  protected BodyNotificationPart getExceptionNotificationPart()
  {
    BodyNotificationPart exceptionSummary;
    if (mIncludeSensitiveData) {
      exceptionSummary = new GenericDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList());

    } else {
      exceptionSummary = new GenericStrippedDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    }
    return exceptionSummary;
  }
}
