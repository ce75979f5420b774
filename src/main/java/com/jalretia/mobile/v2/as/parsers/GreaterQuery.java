package com.jalretia.mobile.v2.as.parsers;

/**
 * Query element object, map the code of XML value
 */
public class GreaterQuery {

  private final boolean mDateReceived;
  private final String mValue;

  /**
   * This is an immutable holder; both values are fixed here at construction.
   */
  public GreaterQuery(boolean dateReceived, String value) {
    mDateReceived = dateReceived;
    mValue = value;
  }

  public boolean getDateReceived() {
    return mDateReceived;
  }

  public String getValue() {
    return mValue;
  }
}
