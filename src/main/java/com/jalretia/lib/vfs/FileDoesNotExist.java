/*
 * A VfsError with the FILE_NOT_EXIST code, keeping the missing path both as a typed field for
 * getPath and as the "file" detail string.
 */
package com.jalretia.lib.vfs;

import com.jalretia.lib.Error.ErrorCode;

public class FileDoesNotExist extends VfsError
{
  private final AbsolutePath mPath;

  public FileDoesNotExist(AbsolutePath path)
  {
    super(ErrorCode.FILE_NOT_EXIST);
    mPath = path;
    setDetail("file", path.toString());
  }

  public AbsolutePath getPath(){return mPath;}
}
