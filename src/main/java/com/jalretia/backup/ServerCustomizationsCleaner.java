/*
 * Declares a single cleanup step for stored server customization archives.
 */
package com.jalretia.backup;

import com.jalretia.lib.vfs.VfsError;

public interface ServerCustomizationsCleaner
{
  public void clean() throws VfsError;
}
