/*
 * Reports a recurrence rule frequency that is not handled, storing the frequency's toString value
 * as the type detail.
 */
package com.jalretia.lib.Error;

import org.openzal.zal.calendar.RecurrenceRule;

public class FrequencyTypeNotYetImplementedError extends ZxError {
  public FrequencyTypeNotYetImplementedError(RecurrenceRule.Frequency frequency) {
    super(ErrorCode.FREQUENCY_TYPE_NOT_YET_IMPLEMENTED);
    setDetail("type", frequency.toString());
  }
}
