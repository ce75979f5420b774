/*
 * Plain error using BACKUP_NOT_INITIALIZED, a different code from the operation-blocking variant.
 */
package com.jalretia.lib.Error;

public class BackupNotInitializedHandlerError extends ZxError {
  public BackupNotInitializedHandlerError() {
    super(ErrorCode.BACKUP_NOT_INITIALIZED);
  }
}
