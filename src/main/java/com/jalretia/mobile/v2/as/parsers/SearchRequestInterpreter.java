/*
 * Converts parsed search conditions into a query string; generateAndQuery covers all And-criteria
 * at once, while each createSearch method renders a single criterion.
 */
package com.jalretia.mobile.v2.as.parsers;

public interface SearchRequestInterpreter {

  String generateAndQuery(SearchAndQuery searchAndQuery);

  String createSearchContentAnd(SearchAndQuery searchAndQuery);

  String createSearchInFolderAnd(SearchAndQuery searchAndQuery);

  String createSearchInDateAfterAnd(SearchAndQuery searchAndQuery);

  String createSearchInDateBeforeAnd(SearchAndQuery searchAndQuery);

  String generateEqualToQuery(SearchEqualTo searchEqualTo);
}
