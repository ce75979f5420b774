/*
 * Yields the started entries of operations that have no later finished, stopped or exception
 * entry, leaving out Redolog-origin entries. The source must deliver entries newest first.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.json.reader.OperationLogReaderJsonImpl.OperationParser;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONObject;

import java.util.Iterator;

import org.openzal.zal.lib.Filter;

public class AllUnfinishedOperationIterator implements Iterator<LogOperationInfo>
{
  private final Iterator<JSONObject> mJsonObjectIterator;
  private final OperationParser      mOperationParser;

  public AllUnfinishedOperationIterator(Iterator<JSONObject> jsonObjectIterator)
  {
    mOperationParser = new OperationParser();

    Filter<JSONObject> finishedOperationsFilter = new FinishedOperationFilter();
    Filter<JSONObject> operationStartedFilter = new StartedOperationFilter();
    Filter<JSONObject> filterRedologOperations = new FilterRedologOperations();

    // The finishing filter must sit ahead of the started filter, so it sees finishing entries and
    // records their ids before they are rejected as non-started. Example, oldest to newest:
    // started A, started B, finished A. Read backward, finished A records A, started B passes, and
    // started A is rejected.
    finishedOperationsFilter.setChildFilter(operationStartedFilter);
    operationStartedFilter.setChildFilter(filterRedologOperations);

    mJsonObjectIterator = new FilteredIterator<JSONObject>(finishedOperationsFilter, jsonObjectIterator);
  }

  @Override
  public boolean hasNext()
  {
    return mJsonObjectIterator.hasNext();
  }

  @Override
  public LogOperationInfo next()
  {
    return mOperationParser.createOperation(mJsonObjectIterator.next());
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
