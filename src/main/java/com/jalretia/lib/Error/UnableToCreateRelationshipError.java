/*
 * Operation-blocking error for a failed link between a user and a friend, recording both names.
 */
package com.jalretia.lib.Error;

public class UnableToCreateRelationshipError extends OperationBlockingError {
    public UnableToCreateRelationshipError(String user, String friend) {
        super(ErrorCode.UNABLE_TO_CREATE_RELATIONSHIP);
        setDetail("user",user);
        setDetail("friend",friend);
    }
}
