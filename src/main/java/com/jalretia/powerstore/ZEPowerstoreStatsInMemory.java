/*
 * Implements the statistics interface as a no-op: register calls and closes do nothing,
 * getLastOutcome returns an empty string and getStatistics returns an empty JSON object, so no
 * stats file is needed.
 */
package com.jalretia.powerstore;

import com.jalretia.lib.Error.ZxError;
import com.jalretia.lib.json.JSONObject;

public class ZEPowerstoreStatsInMemory implements ZEPowerstoreStats
{
  public String getLastOutcome()
  {
    return "";
  }

  public void registerMoved(int moved)
  {

  }

  public void registerRead(long size)
  {

  }

  public void registerWritten(long size)
  {

  }

  public void registerLastPolicies(String policies) throws ZxError
  {

  }

  public void close() {}

  public void close(int outcome){}

  public JSONObject getStatistics()
  {
    return new JSONObject();
  }
}
