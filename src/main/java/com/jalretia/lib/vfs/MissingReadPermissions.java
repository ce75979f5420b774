/*
 * VfsError with code MISSING_READ_PERMISSIONS, recording the path as the "path" detail, given
 * either as a string or through AbsolutePath's toString.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;

public class MissingReadPermissions extends VfsError {

  public MissingReadPermissions(String path) {
    super(ErrorCode.MISSING_READ_PERMISSIONS);
    setDetail("path", path);
  }

  public MissingReadPermissions(AbsolutePath path) {
    this(path.toString());
  }


}
