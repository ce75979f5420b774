/*
 * Carries a Search request: which store to search, its query and optional options.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.parsers.Query;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

/**
 * Search request: the store (GAL or mailbox), its query and options.
 */
public class SearchCommand implements Command
{
  /**
   * The store type and query are plain values that are always expected. Only the options are
   * wrapped, and the caller wraps them before passing them in.
   */
  private final SearchStore.StoreType mStoreType;
  private final Query mQuery;
  private final Optional<SyncOptions> mOptions;

  public SearchCommand(SearchStore.StoreType storeType, Query query, Optional<SyncOptions> options)
  {
    mStoreType = storeType;
    mQuery = query;
    mOptions = options;
  }

  @Override
  public <T> T create(CommandInterpreter<T> interpreter)
  {
    return interpreter.create(this);
  }

  public SearchStore.StoreType getStoreType()
  {
    return mStoreType;
  }

  public Query getQuery()
  {
    return mQuery;
  }

  public Optional<SyncOptions> getOptions()
  {
    return mOptions;
  }
}
