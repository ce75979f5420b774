/*
 * Signals PATH_DOES_NOT_EXISTS_OR_IS_NOT_A_DIRECTORY and names the rejected path in detail 'path'.
 */
package com.jalretia.lib.Error;

public class PathDoesNotExistsOrIsNotADirectoryError extends ZxError
{
  public PathDoesNotExistsOrIsNotADirectoryError(String path)
  {
    super(ErrorCode.PATH_DOES_NOT_EXISTS_OR_IS_NOT_A_DIRECTORY);
    setDetail("path", path);
  }
}
