package com.jalretia.mobile.v2.as.parsers;

/**
 * Query element object, map the code of XML value
 */
public class LessQuery {

  private final boolean mDateReceived;
  private final String mValue;

  /**
   * This is an immutable holder; getDate returns the dateReceived flag given here.
   */
  public LessQuery(boolean date, String value) {
    mDateReceived = date;
    mValue = value;
  }

  public boolean getDate() {
    return mDateReceived;
  }

  public String getValue() {
    return mValue;
  }
}
