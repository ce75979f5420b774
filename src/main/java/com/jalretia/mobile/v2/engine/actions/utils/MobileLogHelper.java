/*
 * Declares a chained builder for one log line: the add methods append text, numbers, ids, folder
 * names or lists, and each level method writes the collected text, optionally with an exception.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

import com.jalretia.mobile.v2.engine.ItemId;

import java.util.List;

public interface MobileLogHelper
{
  MobileLogHelper add(String message);
  MobileLogHelper addAccountName();
  MobileLogHelper addFolderName(ItemId folderId);
  MobileLogHelper addFolderName(String message, ItemId folderId);
  MobileLogHelper add(long number);
  MobileLogHelper add(ItemId folderId);
  MobileLogHelper addFolderInfoList(List<ItemId> folderInfoList);
  MobileLogHelper addList(List data);

  void debug();
  void info();
  void warn();
  void warn(Exception ex);
  void err();
  void err(Exception ex);
  void crit();
  void crit(Exception ex);
}
