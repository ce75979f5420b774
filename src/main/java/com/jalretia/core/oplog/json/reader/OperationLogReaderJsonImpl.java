/*
 * Turns the JSON operation log into iterators of LogOperationInfo. Every factory method reads the
 * log newest first through the JsonReader and hands the objects to an iterator class. That class's
 * filter chain picks the entries, and the nested OperationParser converts each accepted object. An
 * IOException while reading is logged as a warning and yields an empty iterator. Parse failures
 * are not caught here; they surface from the iterator's next call.
 */
package com.jalretia.core.oplog.json.reader;

import com.google.inject.Inject;
import com.jalretia.core.oplog.LogOperationInfo;
import com.jalretia.core.oplog.OperationLog;
import com.jalretia.core.oplog.OperationLogReader;
import com.jalretia.core.oplog.json.reader.iterators.AllOperationIterator;
import com.jalretia.core.oplog.json.reader.iterators.AllUnfinishedOperationIterator;
import com.jalretia.core.oplog.json.reader.iterators.LastUnfinishedOperationIterator;
import com.jalretia.lib.json.JSONObject;
import com.jalretia.lib.log.ZELog;
import com.jalretia.op.OperationId;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.openzal.zal.Utils;

public class OperationLogReaderJsonImpl implements OperationLogReader
{
  private final JsonReader mJsonReader;

  public OperationLogReaderJsonImpl(JsonReader jsonReader) {
    mJsonReader = jsonReader;
  }

  /**
   * Used by dependency injection; reads the fixed operation log file.
   */
  @Inject
  public OperationLogReaderJsonImpl() {
    mJsonReader = new JsonReaderImpl(OperationLog.OPLOG_FILE);
  }

  /**
   * Stateless converter from one log entry, made of a top-level type plus an info object, to
   * LogOperationInfo.
   */
  public static class OperationParser
  {
    private LogOperationInfo.EventType getEventType(JSONObject object)
    {
      String type = object.optString("type", "");
      if (type.isEmpty())
      {
        throw new RuntimeException("invalid empty operation type");
      }
      // Only the first character is upper-cased to match the enum constant, so "started" becomes
      // "Started". A type with no matching constant makes valueOf throw.
      type = type.substring(0, 1).toUpperCase() + type.substring(1);
      return LogOperationInfo.EventType.valueOf(type);
    }

    public LogOperationInfo createOperation(JSONObject object)
    {
      try
      {
        JSONObject operationInfo = object.getJSONObject("info");
        return new LogOperationInfo(
                OperationId.fromString(operationInfo.getString("id")),
                operationInfo.getString("module"),
                operationInfo.optString("name"),
                operationInfo.optString("descName"),
                operationInfo.optString("requestedBy"),
                convertMap(operationInfo.getJSONObject("parameters")),
                operationInfo.getLong("startTime"),
                getEventType(object)
        );
      }
      catch (Throwable ex)
      {
        // Any failure, such as a missing info object or an unknown type, becomes a
        // RuntimeException that carries the cause.
        throw new RuntimeException("Unable to parse json", ex);
      }
    }

    /**
     * Every value is stored as its toString form; null values are kept as null under the same key.
     */
    private Map<String, String> convertMap(Map<String, Object> map)
    {
      Map<String, String> newMap = new HashMap<String, String>(map.size());
      for (Map.Entry<String, Object> entry : map.entrySet())
      {
        Object value = entry.getValue();
        if (value != null)
        {
          newMap.put(entry.getKey(), value.toString());
        }
        else
        {
          newMap.put(entry.getKey(), null);
        }
      }
      return newMap;
    }
  }

  @Override
  public Iterator<LogOperationInfo> createAllOperationIterator()
  {
    try
    {
      // Newest entries come first, so operations are listed from the latest back to the oldest.
      return new AllOperationIterator(mJsonReader.readBackward());
    }
    catch (IOException e)
    {
      ZELog.core.warn("Unable to read operation log: "+ Utils.exceptionToString(e));
      return Collections.<LogOperationInfo>emptyList().iterator();
    }
  }

  @Override
  public Iterator<LogOperationInfo> createLastUnfinishedOperationIterator()
  {
    try
    {
      // The filters in this iterator rely on newest-first order to know which operations already
      // finished.
      return new LastUnfinishedOperationIterator(mJsonReader.readBackward());
    }
    catch (IOException e)
    {
      ZELog.core.warn("Unable to read operation log: "+ Utils.exceptionToString(e));
      return Collections.<LogOperationInfo>emptyList().iterator();
    }
  }

  @Override
  public Iterator<LogOperationInfo> createAllUnfinishedOperationIterator()
  {
    try {
     return new AllUnfinishedOperationIterator(mJsonReader.readBackward());
    }
    catch (IOException e)
    {
      ZELog.core.warn("Unable to read operation log: "+ Utils.exceptionToString(e));
      return Collections.<LogOperationInfo>emptyList().iterator();
    }
  }
}
