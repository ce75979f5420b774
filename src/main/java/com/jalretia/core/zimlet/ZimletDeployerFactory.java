/*
 * Assisted-injection factory that builds a ZimletDeployer from a zimlet name, an extractor and a
 * downloader.
 */
package com.jalretia.core.zimlet;

public interface ZimletDeployerFactory
{
  ZimletDeployer create(String zimletName, ZimletExtractor zimletExtractor, ZimletDownloader zimletDownloader);
}
