/*
 * Rejects a search string as too short, echoing the offending string back in the details.
 */
package com.jalretia.lib.Error;

public class SearchStringTooShortError extends ZxError {
    public SearchStringTooShortError(String searchString) {
        super(ErrorCode.SEARCH_STRING_TOO_SHORT);
        setDetail("searchString",searchString);
    }
}
