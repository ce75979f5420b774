/*
 * Returns the unfinished part of the operation log. It takes OperationLogReader's
 * unfinished-operation iterator, converts each item with toJSONObject and appends it to
 * "operationList" in iterator order. The loop matches GetOperationLogHandler's; only the iterator
 * differs.
 */
package com.jalretia.core.papi;

import com.google.inject.Inject;
import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.OperationLogReader;
import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.json.JSONArray;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.Iterator;

public class GetUnfinishedOperationLogHandler extends ZEPAPIHandler
{
  private final OperationLogReader mOperationLogReader;

  @Inject
  public GetUnfinishedOperationLogHandler(OperationLogReader operationLogReader)
  {
    mOperationLogReader = operationLogReader;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    Iterator<LogOperationInfo> it = mOperationLogReader.createAllUnfinishedOperationIterator();
    JSONArray operationList = new JSONArray();

    // All yielded items are gathered into memory before replying. When the iterator yields
    // nothing, the list is empty.
    while(it.hasNext())
    {
      operationList.add(it.next().toJSONObject());
    }

    return new ZEPAPIResponse()
            .setOk()
            .setResponse(new JSONObject()
                    .put("operationList", operationList));

  }
}
