/*
 * Placeholder extractor. It reports that it cannot extract, so the deployer never uses it. If
 * readZimletFromCurrentJar is called anyway, it throws a RuntimeException.
 */
package com.jalretia.core.zimlet;

import com.jalretia.lib.vfs.File;

public class StubZimletExtractor implements ZimletExtractor
{
  @Override
  public void readZimletFromCurrentJar(File destination, String fileName)
  {
    throw new RuntimeException();
  }

  @Override
  public boolean canExtractZimlet()
  {
    return false;
  }
}
