/*
 * Assisted-inject factory that creates a ZimletAutoDeployService from the zimlet name and
 * downloader its constructor marks @Assisted.
 */
package com.jalretia.core.services;

import com.jalretia.core.zimlet.ZimletDownloader;

public interface ZimletAutoDeployServiceFactory
{
  public ZimletAutoDeployService create(
      String zimletName,
      ZimletDownloader zimletDownloader
  );
}
