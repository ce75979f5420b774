/*
 * Holds a search query as an optional And group plus an optional EqualTo condition. The free-text
 * constructor builds an And group that carries only the given text, with its other five fields
 * empty and no EqualTo.
 */
package com.jalretia.mobile.v2.as.parsers;

import com.jalretia.mobile.v2.as.commands.Optional;

public class Query {

    public Query(String freeText) {
        mSearchAndQuery = new Optional<>(new SearchAndQuery(new Optional<>(freeText),
                new Optional<>(),
                new Optional<>(),
                new Optional<>(),
                new Optional<>(),
                new Optional<>())); // Supposed to be empty
        mEqualTo = new Optional<>();
    }

    /**
     * Wraps both arguments as given; QueryParser passes null for a part that was absent from the
     * stream.
     */
    public Query(SearchAndQuery searchAndQuery, SearchEqualTo equalTo) {
        mSearchAndQuery = new Optional<>(searchAndQuery);
        mEqualTo = new Optional<>(equalTo);
    }

    public Optional<SearchAndQuery> getSearchAndQuery() {
        return mSearchAndQuery;
    }

    public Optional<SearchEqualTo> getEqualTo() {
        return mEqualTo;
    }

    private final Optional<SearchAndQuery> mSearchAndQuery;
    private final Optional<SearchEqualTo> mEqualTo;
}
