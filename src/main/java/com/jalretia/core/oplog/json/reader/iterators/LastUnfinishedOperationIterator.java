/*
 * Like the all-unfinished iterator, but limited to entries newer than the most recent
 * zimbraStarted entry. It yields started, non-Redolog operations that have no finishing entry in
 * that window, newest first.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.json.reader.OperationLogReaderJsonImpl.OperationParser;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONObject;

import java.util.Iterator;

import org.openzal.zal.lib.Filter;

public class LastUnfinishedOperationIterator implements Iterator<LogOperationInfo>
{

  private final Iterator<JSONObject>  mJsonObjectIterator;
  private final OperationParser        mOperationParser;

  public LastUnfinishedOperationIterator(Iterator<JSONObject> jsonObjectIterator)
  {
    Filter<JSONObject> startedFilter = new ZimbraStartedFilter();
    Filter<JSONObject> finishedOperationsFilter = new FinishedOperationFilter();
    Filter<JSONObject> operationStartedFilter = new StartedOperationFilter();
    Filter<JSONObject> redologFilter = new FilterRedologOperations();

    // The zimbraStarted filter heads the chain, so it cuts off older entries before the
    // finished-id set is built. Example, oldest to newest: started A, zimbraStarted, started B.
    // Read backward, B passes, the marker is rejected and sets the flag, and A is rejected.
    startedFilter.setChildFilter(finishedOperationsFilter);
    finishedOperationsFilter.setChildFilter(operationStartedFilter);
    operationStartedFilter.setChildFilter(redologFilter);

    mOperationParser = new OperationParser();
    mJsonObjectIterator = new FilteredIterator<JSONObject>(startedFilter, jsonObjectIterator);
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
