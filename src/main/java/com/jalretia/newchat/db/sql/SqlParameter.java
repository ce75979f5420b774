/*
 * Holds one value with its placeholder index, numbered from 1 in the event statements, and a
 * column name; the three-argument constructor marks the column as one to update.
 */
package com.jalretia.newchat.db.sql;

public class SqlParameter<T> {
  private int mIndex;
  private final String mName;
  private final T mValue;
  private boolean mFieldToUpdate;

  /**
   * Passed as the fourth constructor argument to mark a column as not updated.
   */
  public static boolean DO_NO_UPDATE = false;

  public SqlParameter( int index, String name, T value ) {
    this (index, name, value, true);
  }

  public SqlParameter( int index, String name, T value, boolean fieldToUpdate ) {
    mIndex = index;
    mName = name;
    mValue = value;
    mFieldToUpdate = fieldToUpdate;
  }

  public int getIndex() {
    return mIndex;
  }

  public String getColumnName() {
    return mName;
  }

  public T getValue() {
    return mValue;
  }

  public boolean isFieldToUpdate() {
    return mFieldToUpdate;
  }

  @Override
  public String toString() {
    // Delegates to the value, so a null value makes this throw NullPointerException.
    return mValue.toString();
  }
}
