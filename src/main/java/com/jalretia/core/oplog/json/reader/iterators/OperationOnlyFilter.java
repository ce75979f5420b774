/*
 * Passes only operation lifecycle entries, typed started, stopped, exception or finished, on to
 * its child filter. Every other type, including a missing one, is rejected.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONObject;

import java.util.LinkedList;

import org.openzal.zal.lib.Filter;

public class OperationOnlyFilter implements Filter<JSONObject>
{
  private              Filter<JSONObject> mChild;
  private static final LinkedList<String> sAllowedTypes;

  {
    mChild = new FilterPassAll<JSONObject>();
  }

  static
  {
    sAllowedTypes = new LinkedList<String>();
    // push adds each type at the front, but only membership is checked, so the order does not
    // matter.
    sAllowedTypes.push("started");
    sAllowedTypes.push("stopped");
    sAllowedTypes.push("exception");
    sAllowedTypes.push("finished");
  }

  @Override
  public boolean filterOut(JSONObject itemInfo)
  {
    String operationType = itemInfo.optString("type", "");
    if (sAllowedTypes.contains(operationType))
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
