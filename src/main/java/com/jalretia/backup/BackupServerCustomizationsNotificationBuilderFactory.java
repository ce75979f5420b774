/*
 * Builds the started, completed and failed notifications for a server-customization backup
 * operation. The started and failed messages are assembled from generic parts with " started." or
 * " failed." added to the subject. The completed message reuses the inherited builder and adds a
 * line with the archive path. setServerCustomizationsArchive must be called before
 * ntOperationCompleted, because that line reads the stored path.
 */
package com.jalretia.backup;

import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugExceptionNotificationPart;
import com.jalretia.op.notifications.parts.GenericDebugNotificationPart;
import com.jalretia.op.notifications.parts.GenericFailedNotificationPart;
import com.jalretia.op.notifications.parts.GenericHeaderNotificationPart;
import com.jalretia.op.notifications.parts.GenericNotificationBuilder;
import com.jalretia.op.notifications.parts.GenericNotificationBuilderFactory;
import com.jalretia.op.notifications.parts.GenericOperationInfoNotificationPart;
import com.jalretia.op.notifications.parts.GenericStartedNotificationPart;
import com.jalretia.op.notifications.parts.GenericSubjectNotificationPart;
import com.jalretia.op.notifications.parts.SubjectNotificationPart;

import org.jetbrains.annotations.NotNull;

public class BackupServerCustomizationsNotificationBuilderFactory extends GenericNotificationBuilderFactory {

  /**
   * Null until setServerCustomizationsArchive is called.
   */
  private AbsolutePath mServerCustomizationsPath;

  public BackupServerCustomizationsNotificationBuilderFactory(BackupServerCustomizationsOperation operation)
  {
    // Passes an empty string as the second argument to the generic factory.
    super(operation, "");
  }

  @Override
  @NotNull
  public NotificationBuilder ntOperationStarted(long queuedTime, long startTime)
  {

    GenericNotificationBuilder builder = new GenericNotificationBuilder();

    // The subject is the generic operation subject followed by " started.".
    builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
      .appendSubject(new SubjectNotificationPart()
      {
        @Override
        public void appendText(StringBuilder sb, SeverityLevel severityLevel)
        {
          sb.append(" started.");
        }
      })
    ;

    // The body includes the header, start details, operation info and debug info.
    builder.append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
      .append(new GenericStartedNotificationPart(mOperation.getOperationInfo()))
      .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
      .append(new GenericDebugNotificationPart(mOperation))
    ;

    return builder;
  }

  @Override
  @NotNull
  public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime)
  {
    // The assert only runs when assertions are enabled. Without them, a null path surfaces as a
    // NullPointerException when the body text is appended.
    assert mServerCustomizationsPath != null;

    NotificationBuilder notificationBuilder = super.ntOperationCompleted(queuedTime, startTime);
    // The path is read when appendText runs, not when this part is added, so it reflects the
    // field's value at render time.
    notificationBuilder.append(new BodyNotificationPart() {
      @Override
      public void appendText(StringBuilder stringBuilder, SeverityLevel severityLevel)
      {
        stringBuilder.append("Server Customizations backup path: ")
          .append(
            BackupServerCustomizationsNotificationBuilderFactory.this.mServerCustomizationsPath.toString()
          )
          .append("\n")
        ;
      }
    });
    return notificationBuilder;
  }

  public void setServerCustomizationsArchive(final AbsolutePath serverCustomizationsPath)
  {
    mServerCustomizationsPath = serverCustomizationsPath;
  }

  @Override
  @NotNull
  public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable ex)
  {

    GenericNotificationBuilder builder = new GenericNotificationBuilder();

    // The subject becomes the generic operation subject plus " failed.".
    builder.appendSubject(new GenericSubjectNotificationPart(mOperation.getOperationInfo()))
      .appendSubject(new SubjectNotificationPart() {
        @Override
        public void appendText(StringBuilder stringBuilder, SeverityLevel severityLevel)
        {
          stringBuilder.append(" failed.");
        }
      })
    ;

    // The failed part replaces the started part, and the body ends with debug details of the
    // exception rather than of the operation.
    builder.append(new GenericHeaderNotificationPart(mOperation.getOperationInfo()))
      .append(new GenericFailedNotificationPart(mOperation.getOperationInfo()))
      .append(new GenericOperationInfoNotificationPart(mOperation.getOperationInfo()))
      .append(new GenericDebugExceptionNotificationPart(ex))
    ;

    return builder;
  }

}
