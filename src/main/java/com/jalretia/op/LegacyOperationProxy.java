/*
 * Adapts a ZEOperation to the Operation interface. OperationInfo is built once, at construction,
 * from the wrapped object's getters. Parameters and feedback maps are converted to Containers
 * through ZEUtils.buildContainer, and the exec outcome is mapped to a close code. Stop and
 * notification calls are passed through inner classes; the non-static ones read the enclosing
 * mOperation and mClock, while the static LegacyNotificationWrapper only holds two notifications
 * that were built in advance.
 */
package com.jalretia.op;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.Error.OperationStoppedError;
import com.jalretia.lib.Error.StoppedByUserError;
import com.jalretia.lib.Notification;
import com.jalretia.lib.ZEUtils;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilder;
import com.jalretia.op.notifications.NotificationBuilderFactory;
import com.jalretia.op.notifications.parts.BodyNotificationPart;
import com.jalretia.op.notifications.parts.SubjectNotificationPart;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.ActualClock;
import org.openzal.zal.lib.Clock;

public class LegacyOperationProxy implements Operation {
  private final ZEOperation                     mOperation;
  private final Clock                           mClock;
  private final OperationInfo                   mOperationInfo;
  private final NotificationBuilderFactory      mNotificationBuilderFactory;

  public LegacyOperationProxy(ZEOperation operation, Clock clock) {
    mOperation = operation;
    mClock = clock;
    // ModuleName.fromString throws a RuntimeException for an unknown module name, so such an
    // operation cannot be wrapped at all.
    mOperationInfo = new OperationInfo(
        new OperationId(mOperation.getUUId()),
        operation.getName(),
        operation.getDescName(),
        ModuleName.fromString(mOperation.getModuleName()),
        mOperation.isVisibleByUser(),
        true,
        operation.additionalNotificationEmails(),
        operation.getOrigin(),
        operation.getRequesterEmailAddress(),
        operation.getOperationGroups(),
        operation.mustNotify(),
        operation.dedicatedLog()
    );
    // One factory serves both getters below, which ignore their severity and sensitive-data
    // arguments; the severity choice happens later, in the wrapper's buildSubject and buildBody.
    mNotificationBuilderFactory = new LegacyNotificationBuilderFactory();
  }

  public LegacyOperationProxy(ZEOperation operation) {
    this(operation, ActualClock.sInstance);
  }

  @NotNull
  @Override
  public OperationInfo getOperationInfo() {
    return mOperationInfo;
  }

  @NotNull
  @Override
  public Container exportParameters() {
    Map<String, Object> parameters = mOperation.getParameterMap();
    return ZEUtils.buildContainer(parameters);
  }

  @NotNull
  @Override
  public FeedbackProvider getFeedbackProvider() {
    // A new provider is returned on each call, but it holds no state of its own: every read goes
    // to mOperation, so instances are interchangeable.
    return new LegacyFeedbackProvider();
  }

  @Override
  public void exec() throws OperationBlockingError {
    // Close code 0 follows a normal exec, 2 a stop error, and 1 any other blocking error. Because
    // exec runs first, close(0) is skipped whenever exec throws.
    try {
      mOperation.exec();
      mOperation.close(0);
    }
    catch (OperationStoppedError e) {
      mOperation.close(2);
      // The error is rethrown after close, so callers still see how the operation ended.
      throw e;
    }
    catch (OperationBlockingError e) {
      mOperation.close(1);
      throw e;
    }
  }

  @NotNull
  @Override
  public OperationStopper getOperationStopper() {
    return new LegacyOperationStopper();
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel) {
    return mNotificationBuilderFactory;
  }

  @NotNull
  @Override
  public NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean showSensitiveData) {
    return mNotificationBuilderFactory;
  }

  /**
   * The normal and debug notifications are built up front. append and appendSubject throw
   * UnsupportedOperationException because their content cannot be extended.
   */
  static class LegacyNotificationWrapper implements NotificationBuilder {
    private final Notification mNotification;
    private final Notification mDebugNotification;

    LegacyNotificationWrapper(Notification notification, Notification debugNotification) {
      mNotification = notification;
      mDebugNotification = debugNotification;
    }

    @Override
    public String buildSubject(SeverityLevel severityLevel) {
      // A legacy operation without a notification for this event has no subject.
      if (mNotification == null)
        return null;
      // Only the DEBUG level selects the notification built with the debug flag set; every other
      // level gets the normal one.
      if (severityLevel.equals(SeverityLevel.DEBUG))
        return mDebugNotification.notificationSubject();

      return mNotification.notificationSubject();
    }

    @Override
    public String buildBody(SeverityLevel severityLevel) {
      if (mNotification == null)
        return null;
      if (severityLevel.equals(SeverityLevel.DEBUG))
        return mDebugNotification.notificationText();

      return mNotification.notificationText();
    }

    @Override
    public NotificationBuilder append(BodyNotificationPart bodyNotificationPart) {
      throw new UnsupportedOperationException();
    }

    @Override
    public NotificationBuilder appendSubject(SubjectNotificationPart subjectNotificationPart) {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Each method asks the wrapped operation twice, with false and then true, and wraps the normal
   * and debug results together.
   */
  private class LegacyNotificationBuilderFactory implements NotificationBuilderFactory {
    @NotNull
    @Override
    public NotificationBuilder ntOperationStarted(long queuedTime, long startTime) {
      Notification notification = mOperation.ntOperationStarted(false);
      Notification debugNotification = mOperation.ntOperationStarted(true);
      return new LegacyNotificationWrapper(notification, debugNotification);
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime) {
      // The time is read once so that both notifications carry the same completion timestamp.
      long time = mClock.now();
      Notification notification = mOperation.ntOperationCompleted(false, time);
      Notification debugNotification = mOperation.ntOperationCompleted(true, time);
      return new LegacyNotificationWrapper(notification, debugNotification);
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationStopped(long queuedTime, long startTime) {
      // A stop is reported as an interruption, using a StoppedByUserError created from the wrapped
      // operation.
      StoppedByUserError userError = new StoppedByUserError(mOperation);
      Notification notification = mOperation.ntOperationInterrupted(false, userError);
      Notification debugNotification = mOperation.ntOperationInterrupted(true, userError);
      return new LegacyNotificationWrapper(notification, debugNotification);
    }

    @NotNull
    @Override
    public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable throwable) {
      Notification notification;
      Notification debugNotification;
      // A stop error that arrives as an exception is also reported as an interruption, not through
      // ntOperationException.
      if (throwable instanceof OperationStoppedError) {
        OperationStoppedError operationStoppedError = (OperationStoppedError) throwable;
        notification = mOperation.ntOperationInterrupted(false, operationStoppedError);
        debugNotification = mOperation.ntOperationInterrupted(true, operationStoppedError);
      }
      else {
        notification = mOperation.ntOperationException(false, throwable);
        debugNotification = mOperation.ntOperationException(true, throwable);
      }
      return new LegacyNotificationWrapper(notification, debugNotification);
    }
  }

  /**
   * Holds no flag of its own: both the request and the query go straight to the wrapped operation.
   */
  class LegacyOperationStopper implements OperationStopper {
    @Override
    public void stopOperation() {
      mOperation.stopOperation();
    }

    @Override
    public boolean isStopping() {
      return mOperation.isOperationStopped();
    }
  }

  class LegacyFeedbackProvider implements FeedbackProvider {
    @Override
    public Container waitFeedback(long timeout) {
      // The waiting variant passes true along with the caller's timeout; getFeedback passes false
      // and 0.
      Map<String, Object> feedback = mOperation.getFeedback(true, timeout);
      return ZEUtils.buildContainer(feedback);
    }

    @Override
    public Container getFeedback() {
      Map<String, Object> feedback = mOperation.getFeedback(false, 0L);
      return ZEUtils.buildContainer(feedback);
    }

    /**
     * update is not part of FeedbackProvider, so a caller must hold the concrete type to trigger a
     * feedback build.
     */
    public void update() {
      mOperation.feedback();
    }
  }
}
