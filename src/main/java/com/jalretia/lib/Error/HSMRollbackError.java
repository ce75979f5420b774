/*
 * Critical-severity error for a failed HSM rollback; the path goes into the message detail and the
 * byte count into size.
 */
package com.jalretia.lib.Error;

import com.jalretia.lib.log.SeverityLevel;

public class HSMRollbackError extends ZxError {
  public HSMRollbackError(String path, int sizeInBytes) {
    super(SeverityLevel.CRITICAL, ErrorCode.HSM_ROLLBACK_ERROR);
    setDetail("message", path);
    setDetail("size", sizeInBytes);
  }
}
