/*
 * Keeps files whose absolute path contains the given text anywhere, passing them to the child
 * filter, and drops the rest.
 */
package com.jalretia.lib.filters;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterContainsString implements Filter<File>
{
  private String mCurrentString;
  private Filter<File> mChildFilter = new FilterPassAll<File>();

  public FilterContainsString(@NotNull String current)
  {
    mCurrentString = current;
  }

  @Override
  public boolean filterOut(File file)
  {
    // A substring test on the whole path: text accounts matches /opt/backup/accounts/a and also
    // /opt/old_accounts_x.
    if (file.getAbsolutePath().contains(mCurrentString)) {
      return mChildFilter.filterOut(file);
    }

    return true;
  }

  @Override
  public void setChildFilter(@NotNull Filter<File> filter)
  {
    mChildFilter = filter;
  }
}
