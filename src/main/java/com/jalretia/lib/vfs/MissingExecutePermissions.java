/*
 * VfsError with code MISSING_EXECUTE_PERMISSIONS, recording the path as the "path" detail, given
 * either as a string or through AbsolutePath's toString.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;

public class MissingExecutePermissions extends VfsError {

  public MissingExecutePermissions(String path) {
    super(ErrorCode.MISSING_EXECUTE_PERMISSIONS);
    setDetail("path", path);
  }

  public MissingExecutePermissions(AbsolutePath path) {
    this(path.toString());
  }


}
