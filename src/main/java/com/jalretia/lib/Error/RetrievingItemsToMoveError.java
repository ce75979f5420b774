/*
 * Error for failing to retrieve items to move, with free-text details attached.
 */
package com.jalretia.lib.Error;

public class RetrievingItemsToMoveError extends ZxError {
    public RetrievingItemsToMoveError(String details) {
        super(ErrorCode.ERROR_RETRIEVING_ITEMS_TO_MOVE);
        setDetail("details", details);
    }
}
