/*
 * Invalid sync object error for a search request that could not be parsed.
 */
package com.jalretia.lib.Error;

public class UnableToParseSyncSearchRequestError extends InvalidSyncObjectError
{
  public UnableToParseSyncSearchRequestError()
  {
    super(ErrorCode.UNABLE_TO_PARSE_SEARCH_REQUEST);
  }
}
