/*
 * Returns the operation log as JSON. OperationLogReader supplies an iterator over all operations,
 * and each item is converted with toJSONObject and appended to "operationList" in the iterator's
 * order. GetUnfinishedOperationLogHandler runs the same loop over the reader's
 * unfinished-operation iterator.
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

public class GetOperationLogHandler extends ZEPAPIHandler
{
  private final OperationLogReader mOperationLogReader;

  @Inject
  public GetOperationLogHandler(OperationLogReader operationLogReader)
  {
    mOperationLogReader = operationLogReader;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws ZxError, JSONException
  {
    Iterator<LogOperationInfo> it = mOperationLogReader.createAllOperationIterator();
    JSONArray operationList = new JSONArray();

    // Every item the iterator yields is collected into one array before the reply is built. An
    // empty iterator gives an empty "operationList".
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
