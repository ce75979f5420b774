/*
 * A visitor that does nothing with each entry; setChild ignores the given visitor and returns
 * null.
 */
package com.jalretia.backup.v2;

public class StubVisitor<T> implements AsyncVisitor<T> {

  @Override
  public void visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo evnt) throws Exception {}

  @Override
  public AsyncVisitor<T> setChild(AsyncVisitor visitor) {
    return null;
  }
}
