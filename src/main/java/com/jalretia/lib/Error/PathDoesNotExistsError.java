/*
 * CRITICAL operation-blocking error, built without an operation, that names the missing path in
 * detail 'path'.
 */
package com.jalretia.lib.Error;

public class PathDoesNotExistsError extends OperationBlockingError
{
  public PathDoesNotExistsError(String path)
  {
    super(ErrorCode.PATH_DOES_NOT_EXISTS);
    setDetail("path", path);
  }
}
