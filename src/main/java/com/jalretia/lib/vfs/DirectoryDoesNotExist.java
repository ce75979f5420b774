/*
 * A VfsError with the PATH_DOES_NOT_EXISTS code, storing the missing directory path as the "path"
 * detail.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;

public class DirectoryDoesNotExist extends VfsError
{
  public DirectoryDoesNotExist(AbsolutePath path)
  {
    super(ErrorCode.PATH_DOES_NOT_EXISTS);
    setDetail("path", path.toString());
  }
}
