/*
 * Database read failure error whose free-text description is kept as the details entry.
 */
package com.jalretia.lib.Error;

public class RetrievingDataFromDBError extends ZxError {
    public RetrievingDataFromDBError(String details) {
        super(ErrorCode.ERROR_RETRIEVING_DATA_FROM_DB);
        setDetail("details",details);
    }
}
