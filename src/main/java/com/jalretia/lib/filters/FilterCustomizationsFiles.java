/*
 * Keeps only virtual-filesystem files named like customizations_*.tar.gz and lets the child filter
 * decide on those.
 */
package com.jalretia.lib.filters;

import com.google.inject.Inject;
import com.jalretia.lib.vfs.File;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterCustomizationsFiles implements Filter<File>
{
  private Filter<File> mChildFilter = new FilterPassAll<File>();

  @Inject
  public FilterCustomizationsFiles()
  {

  }

  @Override
  public boolean filterOut(File itemInfo)
  {
    @NotNull String fileName = itemInfo.getName();
    // Both checks are case-sensitive: customizations_a.tar.gz passes, while customizations_a.tgz
    // and Customizations_a.tar.gz are dropped.
    if (!fileName.startsWith("customizations_") || !fileName.endsWith(".tar.gz")) {
      return true;
    }

    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(@NotNull Filter<File> filter)
  {
    mChildFilter = filter;
  }
}
