/*
 * Renders search conditions as text in a query syntax with in:{folder}, after: and before:
 * operators. Each piece is added only when its Optional has a value, and every operator piece
 * starts with a space so that pieces can be joined end to end.
 */
package com.jalretia.mobile.v2.as.parsers;

public class SearchZimbraRequestInterpreter implements SearchRequestInterpreter {

  @Override
  public String generateAndQuery(SearchAndQuery searchAndQuery) {
    String result = "";
    if (searchAndQuery.getFreeText().hasValue()) {
      result += searchAndQuery.getFreeText().getValue();
    }
    if (searchAndQuery.getCollectionId().hasValue()) {
      result += " in:{" + searchAndQuery.getCollectionId().getValue() + "}";
    }
    if (searchAndQuery.getGreaterThan().hasValue()) {
      GreaterQuery greaterQuery = searchAndQuery.getGreaterThan().getValue();
      result += " after:" + greaterQuery.getValue();
    }
    if (searchAndQuery.getLessThan().hasValue()) {
      LessQuery lessQuery = searchAndQuery.getLessThan().getValue();
      result += " before:" + lessQuery.getValue();
    }
    return result;
  }

  @Override public String createSearchContentAnd(SearchAndQuery searchAndQuery) {
    String result = "";
    if (searchAndQuery.getFreeText().hasValue()) {
      result += searchAndQuery.getFreeText().getValue();
    }
    return result;
  }

  @Override public String createSearchInFolderAnd(SearchAndQuery searchAndQuery) {
    String result = "";
    if (searchAndQuery.getCollectionId().hasValue()) {
      result += " in:{" + searchAndQuery.getCollectionId().getValue() + "}";
    }
    return result;
  }

  @Override public String createSearchInDateAfterAnd(SearchAndQuery searchAndQuery) {
    String result = "";
    if (searchAndQuery.getGreaterThan().hasValue()) {
      GreaterQuery greaterQuery = searchAndQuery.getGreaterThan().getValue();
      result += " after:" + greaterQuery.getValue();
    }
    return result;
  }

  @Override public String createSearchInDateBeforeAnd(SearchAndQuery searchAndQuery) {
    String result = "";
    if (searchAndQuery.getLessThan().hasValue()) {
      LessQuery lessQuery = searchAndQuery.getLessThan().getValue();
      result += " before:" + lessQuery.getValue();
    }
    return result;
  }

  /**
   * Only the value is used; the link id plays no part in the query.
   */
  @Override public String generateEqualToQuery(SearchEqualTo searchEqualTo) {
    return searchEqualTo.getValue().getValue();
  }
}
