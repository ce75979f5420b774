/*
 * VfsError with code MISSING_WRITE_PERMISSIONS, recording the path as the "path" detail, given
 * either as a string or through AbsolutePath's toString.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;

public class MissingWritePermissions extends VfsError {

  public MissingWritePermissions(String path) {
    super(ErrorCode.MISSING_WRITE_PERMISSIONS);
    setDetail("path", path);
  }

  public MissingWritePermissions(AbsolutePath path) {
    this(path.toString());
  }


}
