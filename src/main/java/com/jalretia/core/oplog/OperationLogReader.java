/*
 * Reads logged operations back as iterators: all of them, the latest unfinished ones, or all
 * unfinished ones.
 */
package com.jalretia.core.oplog;

import java.util.Iterator;

public interface OperationLogReader {
  public Iterator<LogOperationInfo> createAllOperationIterator();
  public Iterator<LogOperationInfo> createLastUnfinishedOperationIterator();
  public Iterator<LogOperationInfo> createAllUnfinishedOperationIterator();
}
