/*
 * Lets a caller request that an operation stop and check whether it is stopping.
 */
package com.jalretia.op;

public interface OperationStopper {
    public abstract void stopOperation();

    public abstract boolean isStopping();
}
