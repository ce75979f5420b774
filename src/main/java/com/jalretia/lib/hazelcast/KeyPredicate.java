/*
 * Matches entries whose key contains the query, ignoring case, and skips deleted entries unless
 * includeDeleted is set. For example, query "Foo" matches key "myfoo1".
 */
package com.jalretia.lib.hazelcast;

import com.hazelcast.query.Predicate;

import java.util.Map;

public class KeyPredicate implements  Predicate
{
  private final String mQuery;
  private final boolean mIncludeDeleted;

  public KeyPredicate(String query, boolean includeDeleted)
  {
    mQuery = query.toLowerCase();
    mIncludeDeleted = includeDeleted;
  }

  @Override
  public boolean apply(Map.Entry mapEntry)
  {
    return ((String)(mapEntry.getKey())).toLowerCase().contains(mQuery) && (!((HazelcastEntry)(mapEntry.getValue())).isDeleted() || mIncludeDeleted);
  }
}
