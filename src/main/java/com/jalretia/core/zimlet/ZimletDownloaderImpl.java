/*
 * Downloader that fetches the zimlet zip from a URL fixed at construction, using DownloadHelper.
 * It always reports that it can download, so the deployer tries it before any extractor.
 */
package com.jalretia.core.zimlet;

import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.jalretia.lib.vfs.File;
import com.jalretia.utils.DownloadHelper;

public class ZimletDownloaderImpl implements ZimletDownloader
{

  private final DownloadHelper mDownloadHelper;
  private final String mUrl;

  @Inject
  public ZimletDownloaderImpl(
      DownloadHelper downloadHelper,
      @Assisted String url
  )
  {
    mDownloadHelper = downloadHelper;
    mUrl = url;
  }

  @Override
  public void downloadTo(File file) throws Exception
  {
    // Errors from DownloadHelper propagate to the deployer, which then falls back to the extractor
    // if that is allowed.
    mDownloadHelper.downloadFile(mUrl, file);
  }

  @Override
  public boolean canDownload()
  {
    return true;
  }
}
