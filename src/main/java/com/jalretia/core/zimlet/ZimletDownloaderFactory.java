/*
 * Assisted-injection factory that creates a ZimletDownloaderImpl bound to the given version URL.
 */
package com.jalretia.core.zimlet;

public interface ZimletDownloaderFactory
{
  ZimletDownloaderImpl create(String versionUrl);
}
