/*
 * Creates SignedJarAccessor instances from a virtual-file-system File, an AbsolutePath or a
 * string; every overload converts its argument to a path string and ends in the string
 * constructor.
 */
package com.jalretia.utils;

import com.jalretia.lib.vfs.AbsolutePath;
import com.jalretia.lib.vfs.File;

public class SignedJarAccessorProvider
{
  public SignedJarAccessor get(final File file)
  {
    return get(file.getPath().toString());
  }

  public SignedJarAccessor get(final AbsolutePath path)
  {
    return get(path.toString());
  }

  public SignedJarAccessor get(final String path)
  {
    return new SignedJarAccessor(path);
  }
}
