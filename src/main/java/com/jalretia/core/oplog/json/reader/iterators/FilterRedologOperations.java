/*
 * Rejects log entries whose info parameters have origin "Redolog"; the child filter decides on
 * everything else.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.lib.Filter;

public class FilterRedologOperations implements Filter<JSONObject>
{
  private Filter<JSONObject> mChild = new FilterPassAll<JSONObject>();

  @Override
  public boolean filterOut(JSONObject itemInfo)
  {
    JSONObject info;
    // Entries without an info object skip the origin check and go straight to the child.
    if ( null != (info = itemInfo.optJSONObject("info")) )
    {
      JSONObject parameters;
      parameters = info.optJSONObject("parameters");
      if (parameters.optString("origin", "").equals("Redolog"))
      {
        return true;
      }
    }
    return mChild.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<JSONObject> filter)
  {
    mChild = filter;
  }
}
