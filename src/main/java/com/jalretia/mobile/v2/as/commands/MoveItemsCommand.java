/*
 * Carries the list of moves of a MoveItems request.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.commands.types.MoveData;
import java.util.List;

/**
 * MoveItems request: the items to move, each with its source and destination.
 */
public class MoveItemsCommand implements Command
{
  private final Optional<List<MoveData>> mMoveDataList;

  public MoveItemsCommand(List<MoveData> moveDataList)
  {
    // A null list becomes an absent Optional; an empty list stays present and empty.
    mMoveDataList = new Optional<List<MoveData>>(moveDataList);
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public Optional<List<MoveData>> getMoveDataList()
  {
    return mMoveDataList;
  }
}
