/*
 * Signals NO_ENTRY_FOUND_FOR_QUERY and keeps the query string both as detail 'query' and for
 * getQuery.
 */
package com.jalretia.lib.Error;

public class NoEntryFoundForQuery extends ZxError
{
  private final String mQuery;

  public NoEntryFoundForQuery(String query)
  {
    super(ErrorCode.NO_ENTRY_FOUND_FOR_QUERY);
    setDetail("query", query);

    mQuery = query;
  }


  public String getQuery()
  {
    return mQuery;
  }
}
