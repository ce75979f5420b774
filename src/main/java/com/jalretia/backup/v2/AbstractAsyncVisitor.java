/*
 * Links visitors into a pipeline. visit runs this visitor's own _visit step and then hands the
 * same entry, factory and read info to the child.
 */
package com.jalretia.backup.v2;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractAsyncVisitor<T> implements AsyncVisitor<T>
{
  /**
   * Starts as a StubVisitor, so visit always has a child to forward to without a null check.
   */
  protected AsyncVisitor<T> mChildVisitor;

  public AbstractAsyncVisitor()
  {
    mChildVisitor = new StubVisitor<T>();
  }

  @Override
  public void visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
    throws Exception
  {
    _visit(entry, contentAccessorFactory, readInfo);
    // Reached only if _visit returns normally, so an exception in this step stops the rest of the
    // chain.
    mChildVisitor.visit(entry, contentAccessorFactory, readInfo);
  }

  protected abstract void _visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo readInfo)
    throws Exception;

  @Override
  public AsyncVisitor<T> setChild(@NotNull AsyncVisitor<T> visitor)
  {
    mChildVisitor = visitor;
    // Returns the new child rather than this, so a.setChild(b).setChild(c) links a to b and b to
    // c.
    return mChildVisitor;
  }
}
