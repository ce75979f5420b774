package com.jalretia.op;

import io.netty.util.concurrent.Future;

/**
 * An operation plus its runtime state: the exit status future, lifecycle state, and start and
 * queue timestamps.
 */
public interface StatefulOperation extends Operation {
    Future<OperationExitStatus> getExitStatusFuture();

    OperationState getOperationState();

    void stopOrRemove();

    /**
     * The time instant in which the operation started (UNIX timestamp)
     *
     * @return long UNIX timestamp
     */
    long getStartedTime();

    /**
     * The time instant in which the operation was queued (UNIX timestamp)
     *
     * @return long UNIX timestamp or 0 if operation was not queued
     */
    long getQueuedTime();
}
