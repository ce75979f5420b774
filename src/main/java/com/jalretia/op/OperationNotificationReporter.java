/*
 * Turns operation lifecycle events into notifications. Each of the four callbacks returns early
 * unless the operation's OperationInfo has mustNotify set. Otherwise it asks the operation for a
 * notification builder at the configured notification level and fills the builder with the queued
 * and start times, plus the throwable for failures. It then sends a ZESimpleNotification grouped
 * by the operation's module, tagged with the operation id and addressed also to its additional
 * addresses. The events differ in severity: start and completion are INFORMATION, exceptions
 * ERROR, stops WARNING.
 */
package com.jalretia.op;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.jalretia.core.properties.CoreProperties;
import com.jalretia.lib.ZESimpleNotification;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.notification.NotificationGroup;
import com.jalretia.notification.ZENotifier;
import com.jalretia.op.notifications.NotificationBuilder;

@Singleton
public class OperationNotificationReporter implements OperationExecutionListener {
  private final ZENotifier mNotifier;
  private final CoreProperties mCoreProperties;

  @Inject
  public OperationNotificationReporter( ZENotifier notifier, CoreProperties coreProperties ) {
    mNotifier = notifier;
    mCoreProperties = coreProperties;
  }

  /**
   * Only mustNotify decides this; the visibility and feedback flags play no part.
   */
  private boolean skipNotification(OperationInfo operationInfo)
  {
    return !operationInfo.mustNotify();
  }

  @Override
  public void operationStarted( StatefulOperation operation ) {
    OperationInfo operationInfo = operation.getOperationInfo();

    if( skipNotification( operationInfo ) )
      return;

    // The same notification level selects the builder factory here and, below, the subject and
    // body text.
    NotificationBuilder notificationBuilder = operation
        .getNotificationBuilderFactory( mCoreProperties.getNotificationLevel() )
        .ntOperationStarted(
            operation.getQueuedTime(),
            operation.getStartedTime()
        );
    SeverityLevel notificationLevel = mCoreProperties.getNotificationLevel();
    // None is sent when the operation has no notification for its start (a legacy one's null).
    if( notificationBuilder.buildSubject( notificationLevel ) == null )
      return;
    // buildSubject is called again here rather than reusing the value just checked for null.
    ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.fromModule( operationInfo.getModuleName() ),
        notificationBuilder.buildSubject( notificationLevel ),
        notificationBuilder.buildBody( notificationLevel ),
        SeverityLevel.INFORMATION,
        operationInfo.getId().toString(),
        operationInfo.getAdditionalNotificationAddresses()
    );
    mNotifier.notify( simpleNotification );
  }

  @Override
  public void operationCompleted( StatefulOperation operation ) {
    // Unlike the start event, completion has no null-subject check, so the notification goes out
    // with whatever subject the builder returns.
    final OperationInfo operationInfo = operation.getOperationInfo();

    if( skipNotification( operationInfo ) )
      return;

    NotificationBuilder notificationBuilder = operation
        .getNotificationBuilderFactory( mCoreProperties.getNotificationLevel() )
        .ntOperationCompleted(
            operation.getQueuedTime(),
            operation.getStartedTime()
        );
    SeverityLevel notificationLevel = mCoreProperties.getNotificationLevel();
    final ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.fromModule( operationInfo.getModuleName() ),
        notificationBuilder.buildSubject( notificationLevel ),
        notificationBuilder.buildBody( notificationLevel ),
        SeverityLevel.INFORMATION,
        operationInfo.getId().toString(),
        operationInfo.getAdditionalNotificationAddresses()
    );
    mNotifier.notify( simpleNotification );
  }

  @Override
  public void operationException( StatefulOperation operation, Throwable exception ) {
    OperationInfo operationInfo = operation.getOperationInfo();

    if( skipNotification( operationInfo ) )
      return;

    // The throwable goes to the builder together with both times, and the notification below is
    // sent as ERROR.
    NotificationBuilder notificationBuilder = operation
        .getNotificationBuilderFactory( mCoreProperties.getNotificationLevel() )
        .ntOperationException(
            operation.getQueuedTime(),
            operation.getStartedTime(),
            exception
        );
    SeverityLevel notificationLevel = mCoreProperties.getNotificationLevel();
    ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.fromModule( operationInfo.getModuleName() ),
        notificationBuilder.buildSubject( notificationLevel ),
        notificationBuilder.buildBody( notificationLevel ),
        SeverityLevel.ERROR,
        operationInfo.getId().toString(),
        operationInfo.getAdditionalNotificationAddresses()
    );
    mNotifier.notify( simpleNotification );
  }

  @Override
  public void operationStopped( StatefulOperation operation ) {
    OperationInfo operationInfo = operation.getOperationInfo();

    if( skipNotification( operationInfo ) )
      return;

    // Stops are reported as WARNING, with the same queued and start times as the other events.
    NotificationBuilder notificationBuilder = operation
        .getNotificationBuilderFactory( mCoreProperties.getNotificationLevel() )
        .ntOperationStopped(
            operation.getQueuedTime(),
            operation.getStartedTime()
        );
    SeverityLevel notificationLevel = mCoreProperties.getNotificationLevel();
    ZESimpleNotification simpleNotification = new ZESimpleNotification(
        NotificationGroup.fromModule( operationInfo.getModuleName() ),
        notificationBuilder.buildSubject( notificationLevel ),
        notificationBuilder.buildBody( notificationLevel ),
        SeverityLevel.WARNING,
        operationInfo.getId().toString(),
        operationInfo.getAdditionalNotificationAddresses()
    );
    mNotifier.notify( simpleNotification );
  }
}
