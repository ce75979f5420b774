/*
 * Defines a runnable unit of work: its metadata, its parameters as a Container, feedback and stop
 * handles, notification factories chosen by severity or by a sensitive-data flag, and exec, which
 * may throw OperationBlockingError. Every accessor is declared @NotNull.
 */
package com.jalretia.op;

import com.jalretia.lib.Container;
import com.jalretia.lib.Error.OperationBlockingError;
import com.jalretia.lib.log.SeverityLevel;
import com.jalretia.op.notifications.NotificationBuilderFactory;

import org.jetbrains.annotations.NotNull;

public interface Operation {
  @NotNull
  OperationInfo getOperationInfo();

  @NotNull
  Container exportParameters();

  @NotNull
  FeedbackProvider getFeedbackProvider();

  @NotNull
  OperationStopper getOperationStopper();

  @NotNull
  NotificationBuilderFactory getNotificationBuilderFactory(SeverityLevel severityLevel);

  @NotNull
  NotificationBuilderFactory getNotificationForFeedbackBuilderFactory(boolean showSensitiveData);

  void exec() throws OperationBlockingError;
}
