/*
 * A source that writes a zimlet zip to a file; canDownload tells the deployer whether to try it.
 */
package com.jalretia.core.zimlet;

import com.jalretia.lib.vfs.File;

public interface ZimletDownloader
{
  void downloadTo(File file) throws Exception;

  boolean canDownload();
}
