/*
 * Builds notifications for a check-restore operation. It extends the generic factory's completion
 * notification with a coherency-check stats part and a summary of the exceptions held by the given
 * ExceptionReceiver. How detailed that summary is depends on the configured severity level.
 */
package com.jalretia.backup.v2.restore;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.utils.ExceptionReceiver;

import org.jetbrains.annotations.NotNull;

class CheckRestoreNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  protected final ExceptionReceiver      mExceptionReceiver;
  private final   SeverityLevel          mSeverityLevel;
  private final   boolean                mIncludeSensitiveData;

  public CheckRestoreNotificationBuilderFactory(
          CheckRestoreOperation checkRestore,
          String progressTemplate,
          ExceptionReceiver exceptionReceiver,
          SeverityLevel severityLevel,
          boolean includeSensitiveData
  )
  {
    super(checkRestore, progressTemplate);
    mExceptionReceiver = exceptionReceiver;
    mSeverityLevel = severityLevel;
    mIncludeSensitiveData = includeSensitiveData;
  }

  @NotNull
  @Override
  public NotificationBuilder ntOperationCompleted(long queuedTime,long startTime)
  {
    // The base completion notification comes first. The stats part and then the exception summary
    // are appended after it, in that order.
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime,startTime);

    notificationBuilder.append(new CoherencyCheckStatsNotificationPart());

    BodyNotificationPart exceptionSummary = getExceptionNotificationPart();
    notificationBuilder.append(exceptionSummary);
    return notificationBuilder;
  }

  /**
   * This part appends no text, so it adds nothing to the notification body.
   */
  class CoherencyCheckStatsNotificationPart implements BodyNotificationPart
  {
    @Override
    public void appendText(StringBuilder text, SeverityLevel severityLevel)
    {
    }
  }

  protected BodyNotificationPart getExceptionNotificationPart()
  {
    BodyNotificationPart exceptionSummary;
    // Only a severity of exactly DEBUG selects the debug exception part. Any other level, null
    // included, gets the generic part.
    if(SeverityLevel.DEBUG.equals(mSeverityLevel))
    {
        exceptionSummary = new GenericDebugExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    }
    else
    {
        exceptionSummary = new GenericExceptionNotificationPart(mExceptionReceiver.getExceptionList());
    }
    return exceptionSummary;
  }
}
