/*
 * Iterates every operation lifecycle entry in the given order and parses each one into
 * LogOperationInfo. It skips other entry types and any entry whose parameters mark a Redolog
 * origin.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.json.reader.OperationLogReaderJsonImpl.OperationParser;
import com.jalretia.lib.filters.FilteredIterator;
import com.jalretia.lib.json.JSONObject;

import java.util.Iterator;

import org.openzal.zal.lib.Filter;

public class AllOperationIterator implements Iterator<LogOperationInfo>
{
  private final Iterator<JSONObject>            mJsonObjectIterator;
  private final OperationParser                 mOperationParser;

  public AllOperationIterator(Iterator<JSONObject> jsonObjectIterator)
  {
    Filter<JSONObject> filter = new OperationOnlyFilter();
    Filter<JSONObject> redologFilter = new FilterRedologOperations();
    // Chain order: an entry must pass the type check before the Redolog check is asked, and either
    // check can reject it.
    filter.setChildFilter(redologFilter);
    mOperationParser = new OperationParser();
    mJsonObjectIterator = new FilteredIterator<JSONObject>(filter, jsonObjectIterator);
  }

  @Override
  public boolean hasNext()
  {
    return mJsonObjectIterator.hasNext();
  }

  @Override
  public LogOperationInfo next()
  {
    // Parsing happens here, lazily, so a malformed entry throws only when it is reached.
    return mOperationParser.createOperation(mJsonObjectIterator.next());
  }

  @Override
  public void remove()
  {
    throw new UnsupportedOperationException();
  }
}
