/*
 * Blocking error for a destination directory that is not empty, named in the directory detail.
 */
package com.jalretia.lib.Error;

public class DestinationNotEmptyError extends OperationBlockingError {
  public DestinationNotEmptyError(String path) {
    super(ErrorCode.DIRECTORY_NOT_EMPTY);
    setDetail("directory", path);
  }
}
