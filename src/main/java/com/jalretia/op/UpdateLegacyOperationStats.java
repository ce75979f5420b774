/*
 * Contract for emitting progress feedback and for a state check that may throw
 * OperationStoppedError.
 */
package com.jalretia.op;

import com.jalretia.lib.Error.OperationStoppedError;

public interface UpdateLegacyOperationStats {
  void feedback();
  void checkOperationState() throws OperationStoppedError;
}
