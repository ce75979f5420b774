/*
 * Rejects every entry whose type is not "started" and lets the child filter decide on started
 * entries.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.lib.Filter;

public class StartedOperationFilter implements Filter<JSONObject>
{
  private Filter<JSONObject> mChild = new FilterPassAll<JSONObject>();

  @Override
  public boolean filterOut(JSONObject itemInfo)
  {
    if (itemInfo.optString("type").equals("started"))
    {
      return mChild.filterOut(itemInfo);
    }

    return true;
  }

  @Override
  public void setChildFilter(Filter<JSONObject> filter)
  {
    mChild = filter;
  }
}
