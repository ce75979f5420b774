/*
 * Contract for visitors that handle one entry at a time and can be linked to a child visitor.
 */
package com.jalretia.backup.v2;

import org.jetbrains.annotations.NotNull;

public interface AsyncVisitor<T>
{
  public void visit(T entry, ContentAccessorFactory contentAccessorFactory, ReadInfo info)
    throws Exception;

  public AsyncVisitor<T> setChild(@NotNull AsyncVisitor<T> visitor);
}
