/*
 * Placeholder downloader. It reports that it cannot download, so ZimletDeployer never tries it. If
 * downloadTo is called anyway, it throws a RuntimeException with no message.
 */
package com.jalretia.core.zimlet;

import com.jalretia.lib.vfs.File;
import com.jalretia.lib.vfs.MissingWritePermissions;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;

public class StubZimletDownloader implements ZimletDownloader
{
  @Override
  public void downloadTo(File destination) throws NoSuchAlgorithmException, MissingWritePermissions, IOException
  {
    throw new RuntimeException();
  }

  @Override
  public boolean canDownload()
  {
    return false;
  }
}
