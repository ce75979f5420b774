/*
 * Wraps a failure that occurred while setting up the HSM blob mover, keeping its toString text as
 * details.
 */
package com.jalretia.lib.Error;

public class InitializingHSMBlobMoverError extends ZxError {
  public InitializingHSMBlobMoverError(ZxError ex) {
    super(ErrorCode.ERROR_INITIALIZING_HSM_BLOB_MOVER);
    setDetail("details", ex.toString());
  }
}
