/*
 * Serves the hazelcast request by querying, listing, setting, reading or deleting entries of a
 * named map through HazelcastServiceAccessor. handle reads every parameter, picks one action by a
 * fixed order of checks and returns the collected JSON under response; a key-not-found failure
 * instead returns ok false with the error message. getJsonObject depends on the date format that
 * handle sets first.
 */
package com.jalretia.zxcli.core;

import com.google.inject.Inject;
import com.hazelcast.query.Predicate;
import com.jalretia.lib.Error.KeyNotFoundError;
import com.jalretia.lib.ZEPAPIContext;
import com.jalretia.lib.ZEPAPIHandler;
import com.jalretia.lib.ZEPAPIResponse;
import com.jalretia.lib.hazelcast.HazelcastEntry;
import com.jalretia.lib.hazelcast.HazelcastServiceAccessor;
import com.jalretia.lib.hazelcast.KeyPredicate;
import com.jalretia.lib.json.JSONException;
import com.jalretia.lib.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

public class HazelcastHandler extends ZEPAPIHandler {

  private final HazelcastServiceAccessor mHazelcastAccessor;

  private DateFormat mDateFormat;

  @Inject
  public HazelcastHandler(final HazelcastServiceAccessor hazelcastAccessor) {
    mHazelcastAccessor = hazelcastAccessor;
  }

  @Override
  public ZEPAPIResponse handle(ZEPAPIContext context) throws JSONException {
    ZEPAPIResponse resp = new ZEPAPIResponse();

    // Set on every call before any entry is rendered; getJsonObject reads this field, so it needs
    // handle to have run first.
    mDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    String removeKey = context.getParameter("remove", "");
    String setKey = context.getParameter("set", "");
    String getKey = context.getParameter("getEntry", "");
    String value = context.getParameter("value", "");
    // The map name falls back to jalretia when the parameter is absent.
    String map = context.getParameter("map", "jalretia");
    String query = context.getParameter("query", "");
    JSONObject json = new JSONObject();
    // A non-empty query wins over every other parameter; for example query plus set only runs the
    // query.
    if (query.length() > 0) {
      Predicate predicate = new KeyPredicate(query, false);
      Map<String, Object> entries = mHazelcastAccessor.query(map, predicate);
      for (String key : entries.keySet()) {
        json.put(key, entries.get(key));
      }
    } else if (setKey.length() == 0 && getKey.length() == 0 && removeKey.length() == 0) {
      Map<String, HazelcastEntry> hMap = mHazelcastAccessor.getAllEntriesEvenDeleted(map);

      for (String key : hMap.keySet()) {
        HazelcastEntry entry = hMap.get(key);
        json.put(key, getJsonObject(entry));
      }
    } else if (setKey.length() > 0 && value.length() > 0) {
      mHazelcastAccessor.set(map, setKey, value);
    } else if (getKey.length() > 0) {
      HazelcastEntry entry;
      try {
        entry = mHazelcastAccessor.getEntry(map, getKey, false);
      } catch (KeyNotFoundError keyNotFoundError) {
        // On a missing key the reply carries only error and ok false, with no response field.
        resp.json().put("error", keyNotFoundError.getMessage());
        resp.json().put("ok", false);
        return resp;
      }
      json.put(getKey, getJsonObject(entry));
    } else if (removeKey.length() > 0) {
      try {
        mHazelcastAccessor.delete(map, removeKey);
      } catch (KeyNotFoundError keyNotFoundError) {
        resp.json().put("error", keyNotFoundError.getMessage());
        resp.json().put("ok", false);
        return resp;
      }
    }

    resp.json().put("response", json);
    resp.setOk();
    return resp;
  }

  /**
   * Renders an entry as its value via toString, its time (milliseconds, as Date takes) as
   * yyyy-MM-dd HH:mm:ss, and its deleted flag.
   */
  private JSONObject getJsonObject(HazelcastEntry entry) {
    String val = entry.getValue().toString();
    String time = mDateFormat.format(new Date(entry.getTime()));
    boolean deleted = entry.isDeleted();
    JSONObject entryObject = new JSONObject();
    entryObject.put("value", val);
    entryObject.put("time", time);
    entryObject.put("deleted", deleted);
    return entryObject;
  }
}
