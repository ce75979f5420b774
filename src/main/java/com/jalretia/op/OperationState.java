/*
 * Lifecycle states of an operation; toString returns the display name rather than the constant
 * name.
 */
package com.jalretia.op;

public enum OperationState {
    QUEUED("Queued"), STARTED("Started"), STOPPING("Stopping"), DISMISSED("Dismissed");

    private final String mStateName;

    OperationState(final String stateName) {
        this.mStateName = stateName;
    }

    @Override
    public String toString() {
        return this.mStateName;
    }

}
