/*
 * Carries the operations of one ItemOperations request, grouped by kind into three lists. One
 * request can hold any mix of the three kinds.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.commands.types.MoveData;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.EmptyFolderContents;
import com.jalretia.mobile.v2.as.parsers.itemoperationsutils.ItemOperationFetchData;
import java.util.List;

/**
 * ItemOperations request: its EmptyFolderContents, Fetch and Move operations.
 */
public class ItemOperationsCommand implements Command
{
  private final List<EmptyFolderContents> mEmptyFolderContent;
  private final List<ItemOperationFetchData> mFetchData;
  private final List<MoveData> mMoveData;

  /**
   * Each list is kept by reference as given. Order inside a list follows what the caller built,
   * and no order between the kinds is kept.
   */
  public ItemOperationsCommand(List<EmptyFolderContents> emptyFolderContent, List<ItemOperationFetchData> fetchData, List<MoveData> moveData)
  {
    mEmptyFolderContent = emptyFolderContent;
    mFetchData = fetchData;
    mMoveData = moveData;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public List<EmptyFolderContents> getEmptyFolderContent()
  {
    return mEmptyFolderContent;
  }

  public List<ItemOperationFetchData> getFetchData()
  {
    return mFetchData;
  }

  public List<MoveData> getMoveData()
  {
    return mMoveData;
  }
}
