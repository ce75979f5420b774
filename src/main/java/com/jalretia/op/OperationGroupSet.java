/*
 * Holds operation groups in insertion order with duplicates removed; iteration and toString follow
 * that order. equals and hashCode delegate to the set, and set equality ignores order, so (SCAN,
 * ITEM) equals (ITEM, SCAN). containsAtLeastOne tests whether two sets overlap.
 */
package com.jalretia.op;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.commons.lang3.StringUtils;

public class OperationGroupSet implements Iterable<OperationGroup> {
  private final LinkedHashSet<OperationGroup> mOperationGroupSet;

  public OperationGroupSet(final OperationGroup... operationGroups) {
    mOperationGroupSet = new LinkedHashSet<OperationGroup>();
    // Duplicates are dropped and the first occurrence keeps its place, so (SCAN, ITEM, SCAN)
    // iterates as SCAN, ITEM.
    mOperationGroupSet.addAll(Arrays.asList(operationGroups));
  }

  public boolean contains(OperationGroup operationGroup) {
    return mOperationGroupSet.contains(operationGroup);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    OperationGroupSet that = (OperationGroupSet) o;

    if (!mOperationGroupSet.equals(that.mOperationGroupSet)) return false;

    return true;
  }

  @Override
  public int hashCode() {
    return mOperationGroupSet.hashCode();
  }

  /**
   * An empty argument gives false, since the loop never runs.
   */
  public boolean containsAtLeastOne(OperationGroupSet operationGroupSet) {
    for (OperationGroup operationGroup : operationGroupSet) {
      if (mOperationGroupSet.contains(operationGroup))
        return true;
    }
    return false;
  }

  @Override
  public Iterator<OperationGroup> iterator() {
    // The iterator comes straight from the backing set, so calling remove() on it changes this
    // set.
    return mOperationGroupSet.iterator();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    for(OperationGroup operationGroup : mOperationGroupSet){
      builder.append(operationGroup.toString()).append(", ");
    }
    // Example: (SCAN, ITEM) becomes "Scan, Item" once the trailing separator is removed.
    return StringUtils.removeEnd(builder.toString(), ", ");
  }
}
