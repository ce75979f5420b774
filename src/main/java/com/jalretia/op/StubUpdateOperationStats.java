/*
 * No-op UpdateLegacyOperationStats: feedback reports nothing and the state check never throws.
 */
package com.jalretia.op;

import com.jalretia.lib.Error.OperationStoppedError;

public class StubUpdateOperationStats implements UpdateLegacyOperationStats {

  @Override
  public void feedback() {
    // do nothing
  }

  @Override
  public void checkOperationState() throws OperationStoppedError {
    // do nothing
  }
}
