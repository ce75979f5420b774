/*
 * Accepts only entries seen before the first zimbraStarted entry in iteration order, and lets the
 * child filter decide on those. It rejects the marker itself and everything that follows it.
 */
package com.jalretia.core.oplog.json.reader.iterators;

import com.jalretia.lib.filters.FilterPassAll;
import com.jalretia.lib.json.JSONObject;

import org.openzal.zal.lib.Filter;

public class ZimbraStartedFilter implements Filter<JSONObject>
{
  private Filter<JSONObject> mFilter;
  /**
   * Set once and never cleared, so one instance serves a single pass.
   */
  private boolean            mZimbraStartedFound;

  {
    mFilter = new FilterPassAll<JSONObject>();
    mZimbraStartedFound = false;
  }

  @Override
  public boolean filterOut(JSONObject itemInfo)
  {
    // Entries are read newest first: everything older than the last start is dropped
    if (mZimbraStartedFound)
    {
      return true;
    }

    if (itemInfo.optString("type", "").equals("zimbraStarted"))
    {
      mZimbraStartedFound = true;
      return true;
    }

    return mFilter.filterOut(itemInfo);
  }

  @Override
  public void setChildFilter(Filter<JSONObject> filter)
  {
    mFilter = filter;
  }
}
