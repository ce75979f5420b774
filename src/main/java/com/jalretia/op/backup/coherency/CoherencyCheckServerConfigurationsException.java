/*
 * Two failures share this type with different error codes. A wrapped Throwable means the
 * configuration backup could not be read (UNABLE_TO_READ_CONFIGURATION_BACKUP, with the cause
 * chained). A reason string means the configurations were readable but invalid
 * (INVALID_SERVER_CONFIG, with the reason kept as a detail).
 */
package com.jalretia.op.backup.coherency;

import com.jalretia.lib.Error.CoherencyCheckException;
import com.jalretia.lib.Error.ErrorCode;

/**
 * A fault found in the backed up server configurations, or the reason they could not be read.
 */
public class CoherencyCheckServerConfigurationsException extends CoherencyCheckException
{
  public CoherencyCheckServerConfigurationsException(Throwable cause)
  {
    super( ErrorCode.UNABLE_TO_READ_CONFIGURATION_BACKUP );
    initCause(cause);
  }

  public CoherencyCheckServerConfigurationsException(String reason)
  {
    super( ErrorCode.INVALID_SERVER_CONFIG );
    setDetail("reason", reason);
  }
}
