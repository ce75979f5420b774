/*
 * Factory that builds a JarAccessor from either a File or a path string wrapped in a File.
 */
package com.jalretia.utils;

import java.io.File;

import org.openzal.zal.lib.JarAccessor;

public class JarAccessorProvider
{
  public JarAccessor get(final File file)
  {
    return new JarAccessor(file);
  }

  public JarAccessor get(final String path)
  {
    return new JarAccessor(new File(path));
  }
}
