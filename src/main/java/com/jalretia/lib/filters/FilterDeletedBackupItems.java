/*
 * Drops backup items whose most recent state within the selected state is a deletion, and also
 * drops items for which no state can be found at the selected date; the rest go to the child
 * filter.
 */
package com.jalretia.lib.filters;

import com.jalretia.backup.v2.BackupItem;
import com.jalretia.lib.Error.UnableToFindStateInDateError;

import org.jetbrains.annotations.NotNull;
import org.openzal.zal.lib.Filter;

public class FilterDeletedBackupItems implements Filter<BackupItem>
{
  private Filter<BackupItem> mChildFilter = new FilterPassAll<BackupItem>();

  @Override
  public boolean filterOut(@NotNull BackupItem itemInfo)
  {
    try
    {
      if (itemInfo.isDeletedMostRecentInSelectedState()) {
        return true;
      }
    } catch (UnableToFindStateInDateError unableToFindStateInDateError) {
      return true;
    }

    return mChildFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(@NotNull Filter<BackupItem> filter)
  {
    mChildFilter = filter;
  }
}
