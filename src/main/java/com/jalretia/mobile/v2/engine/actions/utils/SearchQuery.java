/*
 * Holds a search string and whether it must match exactly, fixed from the MatchType at
 * construction: Equals gives an exact match and All does not.
 */
package com.jalretia.mobile.v2.engine.actions.utils;

public class SearchQuery {

  private String mSearch;
  private boolean mEquals;

  public SearchQuery(String search, MatchType matchType) {
    mSearch = search;
    mEquals = matchType.isMatchTypeEquals();
  }

  public enum AndOr {
    And, Or;
  }

  public enum MatchType {
    Equals(true), All(false);

    private final boolean mEqualsMatch;

    MatchType(boolean equalsMatch) {
      mEqualsMatch = equalsMatch;
    }

    public boolean isMatchTypeEquals() {
      return mEqualsMatch;
    }
  }

  public boolean isMatchTypeEquals() {
    return mEquals;
  }

  public String getSearch() {
    return mSearch;
  }
}
