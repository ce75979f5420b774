/*
 * Delivery-failure exception whose severity is set to ERROR after the superclass constructor runs.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class UnableToDeliverMessageError extends ZxError
{
  public UnableToDeliverMessageError()
  {
    super(ErrorCode.UNABLE_TO_DELIVER_MESSAGE);
    setSeverity(SeverityLevel.ERROR);
  }
}
