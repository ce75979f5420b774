/*
 * Receives logged operations that never finished so they can be reported.
 */
package com.jalretia.core.oplog;

import java.util.Iterator;

public interface UnfinishedOperationHandler {
  void handleUnfinishedOperations(Iterator<LogOperationInfo> unfinishedOperationIterator);
}
