/*
 * Error with the UNABLE_TO_QUEUE_GENERIC_OPERATION_BY_SIMILARITY code and no details.
 */
package com.jalretia.lib.Error;

public class UnableToQueueGenericOperationBySimilarityError extends ZxError
{
  public UnableToQueueGenericOperationBySimilarityError()
  {
    super(ErrorCode.UNABLE_TO_QUEUE_GENERIC_OPERATION_BY_SIMILARITY);
  }
}
