/*
 * Blocking error naming, as the volumeId detail, a device that does not support deduplication.
 */
package com.jalretia.lib.Error;

public class DeduplicationNotSupported extends OperationBlockingError {
  public DeduplicationNotSupported(String idDevice) {
    super(ErrorCode.DEDUPLICATION_NOT_SUPPORTED);
    setDetail("volumeId", idDevice);
  }
}
