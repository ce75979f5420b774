/*
 * Remembers the ids of operations seen with a finishing type and rejects any later-seen started
 * entry with one of those ids. All other entries pass to the child filter. This works only when
 * entries arrive newest first. Its state grows over one pass, so each iteration needs a new
 * instance.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import org.openzal.zal.lib.Filter;

public class FinishedOperationFilter implements Filter<JSONObject>
{
  private Filter<JSONObject> mChild;
  private Set<String>        mFinishedOperations;

  private static final HashSet<String> sOperationFinishTypes;

  static
  {
    sOperationFinishTypes = new HashSet<String>();
    sOperationFinishTypes.add("finished");
    sOperationFinishTypes.add("stopped");
    sOperationFinishTypes.add("exception");
  }

  {
    mChild = new FilterPassAll<JSONObject>();
    mFinishedOperations = new HashSet<String>();
  }

  /**
   * Throws a RuntimeException wrapping the JSON error when info or its id is missing.
   */
  private String getId(JSONObject itemInfo)
  {
    try
    {
      JSONObject info = itemInfo.getJSONObject("info");
      return info.getString("id");
    }
    catch (JSONException ex)
    {
      RuntimeException newEx = new RuntimeException("invalid operation json");
      newEx.initCause(ex);
      throw newEx;
    }
  }

  @Override
  public boolean filterOut(JSONObject itemInfo)
  {
    String type = itemInfo.optString("type");
    if (sOperationFinishTypes.contains(type))
    {
      mFinishedOperations.add(getId(itemInfo));
      // The finishing entry itself is not rejected here; the child filter decides.
      return mChild.filterOut(itemInfo);
    }
    else if (type.equals("started"))
    {
      if (mFinishedOperations.contains(getId(itemInfo)))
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
