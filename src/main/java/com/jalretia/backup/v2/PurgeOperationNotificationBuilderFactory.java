/*
 * Builds the notifications for a purge operation on top of GenericNotificationBuilderFactory. On
 * completion it extends the generic builder with the current purge statistics and every exception
 * gathered by the receiver. On failure it assembles a new builder whose subject ends in " failed."
 * and whose body holds the header, the failed path, the operation info, the thrown exception,
 * debug data and the last progress text. The two getExceptionNotificationPart methods pick the
 * detailed or the plain exception part, and subclasses override them to change that choice.
 */
package com.jalretia.backup.v2;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.op.Operation;
import com.jalretia.op.backup.PurgeOperationExceptionReceiver;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugNotificationPart;
import com.jalretia.op.notifications.parts.GenericExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericHeaderNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilder;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericOperationInfoNotificationPart;
import com.jalretia.op.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.op.notifications.parts.PurgeNotificationPart;
import com.jalretia.op.notifications.parts.PurgeOperationFailedNotificationPart;
import com.jalretia.op.notifications.parts.SubjectNotificationPart;
import com.jalretia.utils.TextUtils;

import org.jetbrains.annotations.NotNull;

public class PurgeOperationNotificationBuilderFactory extends GenericNotificationBuilderFactory
{
  public PurgeOperationNotificationBuilderFactory(
    Operation operation,
    PurgeOperationExceptionReceiver exceptionReceiver,
    PurgeStatistics purgeStatistics,
    AbsolutePath path,
    SeverityLevel severityLevel
  )
  {
    // The progress template uses the same key names that PurgeStatistics.getContainer writes, so a
    // key renamed on one side must be renamed on the other.
    super(operation,
      " -- \n" +
        " Purged Accounts:                  ${0,numPurgedAccounts}\n" +
        " Purged Items:                     ${0,numPurgedItems}\n" +
        " Purged Digests:                   ${0,numPurgedDigests}\n" +
        " Purged Server Configurations:     ${0,numPurgedServerConf}\n" +
        " Account scanned:                  ${0,numCheckedAccounts}/${0,numTotalAccounts}\n" +
        " Item scanned:                     ${0,numCheckedItems}\n" +
        " Items per second:                 ${??,itemsPerSecond}\n"
    );
    this.mExceptionReceiver = exceptionReceiver;
    this.mPurgeStatistics = purgeStatistics;
    this.mPath = path;
    this.mSeverityLevel = severityLevel;
  }

  @NotNull
  @Override
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    // getStatistics recomputes items per second at this moment, so the figure reflects the time
    // the notification is built.
    notificationBuilder.append(new PurgeNotificationPart(this.mPurgeStatistics.getStatistics()));
    // The no-argument form reports the receiver's whole exception list rather than one throwable.
    notificationBuilder.append(getExceptionNotificationPart());
    return notificationBuilder;
  }

  @NotNull
  @Override
  public NotificationBuilder ntOperationException(long queuedTime, long startTime, final Throwable ex)
  {
    // A fresh builder is used instead of super's so the subject and the order of the body parts
    // can be set here.
    final GenericNotificationBuilder builder = new GenericNotificationBuilder();

    builder.appendSubject(new GenericSubjectNotificationPart(this.mOperation.getOperationInfo()))
           .appendSubject(new SubjectNotificationPart()
           {
             @Override
             public void appendText(StringBuilder sb, SeverityLevel severityLevel)
             {
               sb.append(" failed.");
             }
           });

    builder
      .append(new GenericHeaderNotificationPart(this.mOperation.getOperationInfo()))
      .append(new PurgeOperationFailedNotificationPart(this.mOperation.getOperationInfo(), this.mPath))
      .append(new GenericOperationInfoNotificationPart(this.mOperation.getOperationInfo()))
      .append(getExceptionNotificationPart(ex))
      .append(new GenericDebugNotificationPart(this.mOperation))
      .append(new BodyNotificationPart()
      {
        @Override
        public void appendText(StringBuilder sb, SeverityLevel severityLevel)
        {
          // This runs when the text is rendered, so it shows the feedback map as it is then, not
          // as it was when the builder was made.
          sb
                  .append("Last progress info:\n")
                  .append(TextUtils.formatText(
                          PurgeOperationNotificationBuilderFactory.this.mFeedbackTemplate,
                          PurgeOperationNotificationBuilderFactory.this.mOperation
                                  .getFeedbackProvider()
                                  .getFeedback()
                                  .getPrivateMap(),
                          null));
        }
      });
    return builder;
  }

  /**
   * Only an exact DEBUG level gets the debug part. Every other level, including a null level, gets
   * the generic part.
   */
  protected BodyNotificationPart getExceptionNotificationPart(Throwable ex)
  {
    final BodyNotificationPart exceptionSummary;
    if (SeverityLevel.DEBUG.equals(this.mSeverityLevel))
    {
      exceptionSummary = new GenericDebugExceptionNotificationPart(ex);
    }
    else
    {
      exceptionSummary = new GenericExceptionNotificationPart(ex);
    }
    return exceptionSummary;
  }

  /**
   * Same DEBUG test as above, but applied to the exceptions collected during the run.
   */
  protected BodyNotificationPart getExceptionNotificationPart()
  {
    final BodyNotificationPart exceptionSummary;
    if (SeverityLevel.DEBUG.equals(this.mSeverityLevel))
    {
      exceptionSummary = new GenericDebugExceptionNotificationPart(this.mExceptionReceiver.getExceptionList());
    }
    else
    {
      exceptionSummary = new GenericExceptionNotificationPart(this.mExceptionReceiver.getExceptionList());
    }
    return exceptionSummary;
  }

  /**
   * Protected so subclasses can read the collected exceptions in their overrides.
   */
  protected final PurgeOperationExceptionReceiver mExceptionReceiver;
  private final PurgeStatistics              mPurgeStatistics;
  private final AbsolutePath mPath;
  private final SeverityLevel mSeverityLevel;

}
