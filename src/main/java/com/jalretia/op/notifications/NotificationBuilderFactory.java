/*
 * Creates a notification builder for each operation lifecycle event: started, completed, stopped,
 * or failed with an exception, each given the queued and start times.
 */
package com.jalretia.op.notifications;

import org.jetbrains.annotations.NotNull;

public interface NotificationBuilderFactory {
    @NotNull
    public NotificationBuilder ntOperationStarted(long queuedTime, long startTime);

    @NotNull
    public NotificationBuilder ntOperationCompleted(long queuedTime, long startTime);

    @NotNull
    public NotificationBuilder ntOperationStopped(long queuedTime, long startTime);

    @NotNull
    public NotificationBuilder ntOperationException(long queuedTime, long startTime, Throwable ex);
}
