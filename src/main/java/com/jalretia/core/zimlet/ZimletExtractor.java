/*
 * A source that copies a zimlet zip bundled in the running jar to a file; canExtractZimlet gates
 * its use.
 */
package com.jalretia.core.zimlet;

import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.VfsError;

import java.io.IOException;

public interface ZimletExtractor
{
  void readZimletFromCurrentJar(File destination, String fileName) throws IOException, VfsError;

  boolean canExtractZimlet();
}
