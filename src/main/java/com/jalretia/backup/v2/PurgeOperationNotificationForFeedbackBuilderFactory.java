/*
 * Feedback variant of the purge notification factory. It fixes the parent's level at DEBUG and
 * overrides both exception-part methods. The choice is then between a full debug part and a
 * stripped debug part, made by the includeSensitiveData flag instead of by severity.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.op.Operation;
import com.jalretia.op.backup.PurgeOperationExceptionReceiver;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericStrippedDebugExceptionNotificationPart;

public class PurgeOperationNotificationForFeedbackBuilderFactory
  extends PurgeOperationNotificationBuilderFactory
{
  public PurgeOperationNotificationForFeedbackBuilderFactory(
    Operation operation,
    PurgeOperationExceptionReceiver exceptionReceiver,
    PurgeStatistics purgeStatistics,
    AbsolutePath path,
    boolean includeSensitiveData
  )
  {
    // The DEBUG level still reaches any parent logic that reads mSeverityLevel, but it no longer
    // picks the exception part, because both pickers are overridden below.
    super(operation, exceptionReceiver, purgeStatistics, path, SeverityLevel.DEBUG);
    this.mIncludeSensitiveData = includeSensitiveData;
  }

  @Override
  protected BodyNotificationPart getExceptionNotificationPart(Throwable ex)
  {
    final BodyNotificationPart exceptionSummary;
    // When false, the stripped debug part is used for the single thrown exception.
    if (mIncludeSensitiveData)
    {
      exceptionSummary = new GenericDebugExceptionNotificationPart(ex);
    }
    else
    {
      exceptionSummary = new GenericStrippedDebugExceptionNotificationPart(ex);
    }
    return exceptionSummary;
  }

  @Override
  protected BodyNotificationPart getExceptionNotificationPart()
  {
    final BodyNotificationPart exceptionSummary;
    if (mIncludeSensitiveData)
    {
      exceptionSummary = new GenericDebugExceptionNotificationPart(this.mExceptionReceiver.getExceptionList());
    }
    else
    {
      // The same flag governs the collected exception list, so both notification paths treat
      // sensitive data alike.
      exceptionSummary = new GenericStrippedDebugExceptionNotificationPart(this.mExceptionReceiver.getExceptionList());
    }
    return exceptionSummary;
  }

  private final boolean mIncludeSensitiveData;
}
