/*
 * Holds the Store element of a Search request, with a case-insensitive lookup of the store name.
 * The constructor takes nullable options and wraps them in an Optional.
 */
package com.jalretia.mobile.v2.as.commands;

import com.jalretia.mobile.v2.as.parsers.Query;
import com.jalretia.mobile.v2.as.parsers.syncutil.SyncOptions;

import org.jetbrains.annotations.Nullable;

/**
 * The Store element of a Search request: which store to search, the query and the options.
 */
public class SearchStore
{
  public enum StoreType
  {
    GAL,
    Mailbox;

    /**
     * The store name of the request, ignoring case; null for a store that is not searched here.
     */
    @Nullable
    public static StoreType fromString(String name)
    {
      // Each constant's name is compared with the trimmed input, so " mailbox " gives Mailbox. A
      // null name throws NullPointerException.
      for( StoreType type : values() )
      {
        if( type.name().equalsIgnoreCase(name.trim()) )
        {
          return type;
        }
      }
      // Any store name other than GAL or Mailbox returns null, so callers must check before use.
      return null;
    }
  }

  private final StoreType             mType;
  private final Query                 mQuery;
  private final Optional<SyncOptions> mOptions;

  /**
   * A null options argument becomes an absent Optional.
   */
  public SearchStore(StoreType type, Query query, @Nullable SyncOptions options)
  {
    mType = type;
    mQuery = query;
    mOptions = new Optional<SyncOptions>(options);
  }

  public StoreType getType()
  {
    return mType;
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
