/*
 * Carries the collections of a GetItemEstimate request, each with its own sync key and options.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.commands.types.GetItemEstimateCollection;
import java.util.List;

/**
 * GetItemEstimate request: the collections whose pending changes are counted.
 */
public class GetItemEstimateCommand implements Command
{
  private final List<GetItemEstimateCollection> mCollections;

  /**
   * The list is kept by reference, so later changes to it show through getCollections.
   */
  public GetItemEstimateCommand(List<GetItemEstimateCollection> collections)
  {
    mCollections = collections;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public List<GetItemEstimateCollection> getCollections()
  {
    return mCollections;
  }
}
