/*
 * Keeps only directories and hands them to the child filter.
 */
package com.jalretia.lib.filters;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterOnlyDirectory implements Filter<File>
{
  private Filter<File> mChildFilter = new FilterPassAll<File>();

  @Override
  public boolean filterOut(File itemInfo)
  {
    // isDirectory is false for regular files and for paths that do not exist, so both are dropped.
    if (!itemInfo.isDirectory()) {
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
