/*
 * Operation-blocking error for a missing distribution list, where a null list name is stored as
 * [null].
 */
package com.jalretia.lib.Error;

public class UnableToFindDistributionListError extends OperationBlockingError
{
  public UnableToFindDistributionListError(String distList)
  {
    super(ErrorCode.UNABLE_TO_FIND_DISTRIBUTION_LIST);
    setDetail("distList", (distList == null) ? "[null]" : distList);
  }
}
